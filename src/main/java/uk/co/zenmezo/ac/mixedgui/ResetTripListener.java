package uk.co.zenmezo.ac.mixedgui;

import android.content.DialogInterface;

import uk.co.zenmezo.ac.service.GPSService;

final class ResetTripListener implements DialogInterface.OnClickListener {
    final OptionsMenuHandler owner;

    ResetTripListener(OptionsMenuHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Uses the no-argument reset and leaves the recording and suspended flags untouched.
        GPSService.getInstance().resetStatistics();
    }
}
