/*
 * Final step of discarding a recording: turns recording off in the GPS service, then clears the
 * current trip's stored points.
 */
package uk.co.zenmezo.ac.mixedgui;

import android.content.DialogInterface;

import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.TripStorage;

final class DeleteTripListener implements DialogInterface.OnClickListener {
    final DeleteConfirmListener owner;

    DeleteTripListener(DeleteConfirmListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GPSService.getInstance().setRecording(false);
        // Reaches the activity through the confirming listener, since this class holds only that
        // owner.
        TripStorage.getInstance(owner.activity).clearCurrentPoints();
    }
}
