/*
 * Handles the Yes button of the delete confirmation: it deletes the trip through the owning
 * listener's TripDetails storage and then closes that activity.
 */
package uk.co.zenmezo.ac.activities;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final DeleteTripListener parent;
	
	DeleteConfirmListener(DeleteTripListener parent) {
		this.parent = parent;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// The trip id is read when Yes is pressed.
		parent.details.tripStorage.deleteTrip(parent.details.tripId);
		parent.activity.finish();
	}
}
