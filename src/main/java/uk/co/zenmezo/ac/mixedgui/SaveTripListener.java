/*
 * Save button handler for the save dialog. It takes the typed trip name, resets the GPS service's
 * statistics under that name with a stock description, and, if the share box is ticked, shares the
 * trip whose id that reset returned.
 */
package uk.co.zenmezo.ac.mixedgui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.TripStorage;
import uk.co.zenmezo.ac.util.TripSharer;

final class SaveTripListener implements DialogInterface.OnClickListener {
    final EditText nameField;
    final Activity activity;
    final CheckBox shareBox;
    final OptionsMenuHandler owner;

    SaveTripListener(OptionsMenuHandler owner, EditText nameView, Activity activity, CheckBox shareCheckBox) {
        this.owner = owner;
        this.nameField = nameView;
        this.activity = activity;
        this.shareBox = shareCheckBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        GPSService gps = GPSService.getInstance();
        String name = nameField.getText().toString();
        String description = activity.getResources().getString(R.string.a_new_trip);
        boolean share = shareBox.isChecked();
        // The returned id is what TripSharer is given to select the trip to share.
        long tripId = gps.resetStatistics(name, description);

        if (share) {
            TripStorage tripStorage = null;
            // The finally block releases the storage instance even if sharing throws; the null
            // check covers getInstance throwing before assignment.
            try {
                tripStorage = TripStorage.getInstance(activity);
                TripSharer.share(tripStorage, owner.tracker, activity, tripId);
            } finally {
                if (tripStorage != null) {
                    tripStorage.release();
                }
            }
        }
    }
}
