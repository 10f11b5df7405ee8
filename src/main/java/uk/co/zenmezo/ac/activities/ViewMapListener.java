/*
 * Handles the view-in-map button by starting TripMap with the owner's current trip id under
 * TRIP_ID, the key that TripMap reads in onCreate.
 */
package uk.co.zenmezo.ac.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class ViewMapListener implements View.OnClickListener {
	final TripDetails owner;

	final Activity activity;

	ViewMapListener(TripDetails owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}

	public final void onClick(View v) {
		Intent intent = new Intent(activity.getApplicationContext(), TripMap.class);
		// The trip id is read at click time, from the owner's field.
		intent.putExtra("TRIP_ID", owner.tripId);
		activity.startActivityForResult(intent, 1);
	}
}
