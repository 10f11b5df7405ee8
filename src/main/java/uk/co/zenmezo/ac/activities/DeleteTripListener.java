/*
 * Handles the delete button by asking for confirmation in a cancelable Yes/No dialog before
 * anything is removed. Only Yes reaches DeleteConfirmListener, which deletes the trip and closes
 * the activity.
 */
package uk.co.zenmezo.ac.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import uk.co.zenmezo.ac.R;

final class DeleteTripListener implements View.OnClickListener {
	final TripDetails details;
	
	final Activity activity;
	
	DeleteTripListener(TripDetails details, Activity activity) {
		this.details = details;
		this.activity = activity;
	}
	
	public final void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dlg_delete_trip_title)
		       .setMessage(R.string.dlg_delete_trip_message)
		       .setCancelable(true)
		       .setPositiveButton(R.string.dlg_Yes, new DeleteConfirmListener(this))
		       .setNegativeButton(R.string.dlg_No, null);
		builder.show();
	}
}
