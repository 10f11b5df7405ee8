/*
 * Dialog button handler that deletes nothing itself: it opens a second yes/no confirmation whose
 * yes button hands off to DeleteTripListener.
 */
package uk.co.zenmezo.ac.mixedgui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import uk.co.zenmezo.ac.R;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final OptionsMenuHandler owner;

    DeleteConfirmListener(OptionsMenuHandler owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    /**
     * This listener is passed to DeleteTripListener so that it can reach the activity. The no
     * button has no listener, so it only dismisses the dialog.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // confirm
        new AlertDialog.Builder(this.activity)
                .setTitle(R.string.dlg_delete_trip_title)
                .setIcon(android.R.drawable.ic_delete)
                .setMessage(R.string.dlg_delete_trip_message)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DeleteTripListener(this))
                .show();

    }
}
