package uk.co.zenmezo.ac.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import uk.co.zenmezo.ac.service.TripStorage;
import uk.co.zenmezo.ac.util.Analytics;

public class TripsLogActivity extends ListActivity {
	TripStorage tripStorage;
	GoogleAnalyticsTracker tracker;

	private ListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tripStorage = TripStorage.getInstance(getApplicationContext());
		
		// Start tracking with Analytics
		tracker = Analytics.start(getApplication());
	}
	
	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null)
			((CursorAdapter) adapter).getCursor().close();
		// Pairs with the getInstance call in onCreate.
		tripStorage.release();
		Analytics.stop();
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		Intent intent = new Intent(getApplicationContext(), TripDetails.class);
		intent.putExtra("TRIP_ID", id);
		// The result is not handled; the list is rebuilt in onResume instead.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// A new adapter on each resume picks up renames and deletions made in TripDetails; the last
		// one's cursor is closed. The id passed to onListItemClick is the cursor's _id column.
		if (adapter != null)
			((CursorAdapter) adapter).getCursor().close();
		adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_expandable_list_item_2, tripStorage.queryTripList(),
				new String[] { "NAME", "COMMENT" },
				new int[] { android.R.id.text1, android.R.id.text2 }
		);

		setListAdapter(adapter);
		tracker.trackPageView("/" + getClass().getSimpleName());
	}
}
