package uk.co.zenmezo.ac.activities;

import android.view.View;

import uk.co.zenmezo.ac.util.TripSharer;

final class ShareTripListener implements View.OnClickListener {
	final TripDetails owner, trip;

	ShareTripListener(TripDetails owner, TripDetails trip) {
		this.owner = owner;
		this.trip = trip;
	}

	public final void onClick(View v) {
		// owner and trip are the same TripDetails. tripId is read at click time.
		TripSharer.share(owner.tripStorage, owner.tracker, trip, trip.tripId);
	}
}
