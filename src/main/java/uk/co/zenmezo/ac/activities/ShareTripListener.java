/*
 * Handles the share button by passing the owning TripDetails' storage, tracker and trip id to
 * TripSharer.share, with the TripDetails itself as the third argument.
 */
package uk.co.zenmezo.ac.activities;

import android.view.View;

import uk.co.zenmezo.ac.util.TripSharer;

final class ShareTripListener implements View.OnClickListener {
	final TripDetails owner;

	ShareTripListener(TripDetails owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		// tripId is read at click time.
		TripSharer.share(owner.tripStorage, owner.tracker, owner, owner.tripId);
	}
}
