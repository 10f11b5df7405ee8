/*
 * Shows one stored trip's summary along with figures computed from its points, and lets the user
 * edit the name, comment and publish flag. The delete, map, export and share buttons are wired to
 * listener classes that read this activity's package-visible fields. onCreate opens storage and
 * reads TRIP_ID from the intent. Each onResume reloads everything through loadTripDetails and
 * finishes with a toast if that fails. onPause writes back changed fields and starts SyncService
 * when a sync is needed, and onDestroy releases storage and stops analytics.
 */
package uk.co.zenmezo.ac.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Date;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.service.SyncService;
import uk.co.zenmezo.ac.service.TripStorage;
import uk.co.zenmezo.ac.units.GaugeType;
import uk.co.zenmezo.ac.units.UnitFormatter;
import uk.co.zenmezo.ac.units.UnitSystem;
import uk.co.zenmezo.ac.util.Analytics;
import uk.co.zenmezo.ac.util.Settings;
import uk.co.zenmezo.ac.util.TimeFormat;

/**
 * View trip details & export, or delete trips.
 */
public class TripDetails extends Activity {
	
	/**
	 * Package-visible because the listener classes read tripStorage, tracker, tripId and tripName
	 * directly.
	 */
	TripStorage tripStorage;
	/**
	 * Trip shown by this screen. Id 0 is handled specially: its publish row is hidden and its
	 * delete button is disabled.
	 */
	long tripId;
	/**
	 * Name and comment as loaded; onPause compares the edit boxes with them to decide whether to
	 * write anything.
	 */
	String tripName, tripComment;
	/**
	 * Publish flag as loaded. It is only read for trips other than 0 and otherwise keeps its
	 * previous value.
	 */
	boolean published;
	GoogleAnalyticsTracker tracker;
	/**
	 * The unit system from settings and the formatter that turns stored values into display text;
	 * onCreate sets both before onResume uses them.
	 */
	UnitSystem units;
	UnitFormatter formatter;
		
	/**
	 * @return true if the trip exists & was loaded.
	 */
	private boolean loadTripDetails() {
		Cursor points = null;
		Cursor trip = null;
		
		// Sum of Location.distanceTo between consecutive points, in metres.
		float overallDistance = 0;
		// Only rises between consecutive altitudes are added; drops are ignored.
		float overallAscension = 0;
		// Set from the first point's altitude once the points are read.
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;

		// Any exception in this block is caught below and turned into a false return, which makes
		// onResume close the screen.
		try {
			trip = tripStorage.queryTrip(tripId);
			trip.moveToFirst();
			
			tripName = TripStorage.readString(trip, "NAME");
			tripComment = TripStorage.readString(trip, "COMMENT");
			
			EditText viewName = (EditText)findViewById(R.id.tripdetail_name);
			viewName.setText(tripName);
			
			EditText viewComment = (EditText)findViewById(R.id.tripdetail_comment);
			viewComment.setText(tripComment);

			TextView viewMovingTime = (TextView) findViewById(R.id.tripdetail_moving_time);
			String movingTime = formatter.formatTime(GaugeType.TIME, TripStorage.readLong(trip, "MOVING_TIME")).display();
			viewMovingTime.setText(movingTime);
			
			TextView viewStoppedTime = (TextView) findViewById(R.id.tripdetail_stopped_time);
			String stoppedTime = formatter.formatTime(GaugeType.TIME, TripStorage.readLong(trip, "STOPPED_TIME")).display();
			viewStoppedTime.setText(stoppedTime);
			
			TextView viewMaxSpeed = (TextView) findViewById(R.id.tripdetail_max_speed);
			String maxSpeed = formatter.formatValue(units, GaugeType.SPEED, TripStorage.readFloat(trip, "MAX_KMH")).display();
			viewMaxSpeed.setText(maxSpeed);
			
			TextView viewAverageSpeed = (TextView) findViewById(R.id.tripdetail_average_speed);
			String averageSpeed = formatter.formatValue(units, GaugeType.SPEED, TripStorage.readFloat(trip, "AVG_KMH")).display();
			viewAverageSpeed.setText(averageSpeed);
			
			TextView viewMovingSpeed = (TextView) findViewById(R.id.tripdetail_moving_speed);
			String movingSpeed = formatter.formatValue(units, GaugeType.SPEED, TripStorage.readFloat(trip, "MOVING_KMH")).display();
			viewMovingSpeed.setText(movingSpeed);

			TextView viewCalories = (TextView) findViewById(R.id.tripdetail_calories);
			String burnedCalories = formatter.formatValue(units, GaugeType.CALORIES, TripStorage.readFloat(trip, "CALORIES")).display();
			viewCalories.setText(burnedCalories);

			TextView viewMets = (TextView) findViewById(R.id.tripdetail_mets);
			String intensityFactor = formatter.formatValue(units, GaugeType.FACTOR, TripStorage.readFloat(trip, "METS")).value;
			viewMets.setText(intensityFactor);

			points = tripStorage.queryPoints(tripId);

			int columnTime = points.getColumnIndex("UTC");
			int columnLatitude = points.getColumnIndex("LATITUDE");
			int columnLongitude = points.getColumnIndex("LONGITUDE");
			int columnAltitude = points.getColumnIndex("ALTITUDE");

			TextView viewFileSize = (TextView)findViewById(R.id.tripdetail_filesize);
			// The point count is shown before the empty check, so it is set even for a trip that
			// then fails to load.
			viewFileSize.setText(points.getCount() + " " + getResources().getString(R.string.tripdetail_geo_points));
			
			// A trip with no points counts as not loaded.
			if (points.getCount() <= 0)
				return false;

			points.moveToFirst();
			// Start and end come from the first and last rows' UTC values, read as milliseconds,
			// so the points are taken to be in time order.
			Date startDate = new Date(points.getLong(columnTime));

			points.moveToLast();
			Date endDate = new Date(points.getLong(columnTime));
			
			TextView viewStartTime = (TextView)findViewById(R.id.tripdetail_starttime);
			viewStartTime.setText(TimeFormat.formatDateTime(startDate));
			
			TextView viewEndTime = (TextView)findViewById(R.id.tripdetail_endtime);
			viewEndTime.setText(TimeFormat.formatDateTime(endDate));
			
			TextView viewDuration = (TextView)findViewById(R.id.tripdetail_duration);
			// The duration is the end time minus the start time in milliseconds; for example,
			// 1000000 and 4600000 give 3600000, which formatTime turns into text.
			String duration = formatter.formatTime(GaugeType.TIME, endDate.getTime() - startDate.getTime()).display();
			viewDuration.setText(duration);

			if (tripId == 0)
				findViewById(R.id.tripdetail_published_row).setVisibility(View.GONE);
			else {
				// Any non-zero PUBLISH value counts as published, including the -1 that onPause
				// writes.
				published = TripStorage.readLong(trip, "PUBLISH") != 0;
				((ToggleButton)findViewById(R.id.tripdetail_published_tgl)).setChecked(published);					
			}
			
			points.moveToFirst();
			Location loc = new Location("");
			loc.setLatitude(points.getDouble(columnLatitude));
			loc.setLongitude(points.getDouble(columnLongitude));
			loc.setAltitude(points.getDouble(columnAltitude));
			// Both bounds start at the first altitude, so a single-point trip shows that altitude
			// as both min and max, with zero distance and zero ascension.
			min = max = loc.getAltitude();

			// isLast is checked before each move, so every consecutive pair is visited once and
			// the cursor never steps past the last row.
			while (!points.isLast()) {
				points.moveToNext();

				Location loc2 = new Location("");
				loc2.setLatitude(points.getDouble(columnLatitude));
				loc2.setLongitude(points.getDouble(columnLongitude));
				loc2.setAltitude(points.getDouble(columnAltitude));

				overallDistance += loc.distanceTo(loc2);
				// Altitudes of 100, 120, 110 and 130 add 20 and then 20, giving an ascension of
				// 40, a min of 100 and a max of 130.
				if (loc.getAltitude() < loc2.getAltitude())
					overallAscension += loc2.getAltitude() - loc.getAltitude();
				
				if (min > loc2.getAltitude())
					min = loc2.getAltitude();
				if (max < loc2.getAltitude())
					max = loc2.getAltitude();
				
				// The current point becomes the start of the next pair.
				loc = loc2;

			}

			TextView viewDistance = (TextView)findViewById(R.id.tripdetail_distance);
			String distance = formatter.formatValue(units, GaugeType.DISTANCE, overallDistance).display();
			viewDistance.setText(distance);
			
			TextView viewAscension = (TextView)findViewById(R.id.tripdetail_ascension);
			String ascensionMin = formatter.formatValue(units, GaugeType.DISTANCE, (float)min).display();
			String ascensionMax = formatter.formatValue(units, GaugeType.DISTANCE, (float)max).display();
			String ascension = formatter.formatValue(units, GaugeType.DISTANCE, overallAscension).display();
			// This produces text such as the ascension followed by "(min - max)", with all three
			// formatted as distances.
			ascension = ascension + " (" + ascensionMin + " - " + ascensionMax + ")";
			viewAscension.setText(ascension);

		} catch (Exception e) {
			return false;
		} finally {
			// Both cursors are closed on every exit, including the early false return and the
			// exception path.
			if (trip != null && !trip.isClosed()) trip.close();
			if (points != null && !points.isClosed()) points.close();
		}

		return true;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		setContentView(R.layout.tripdetail);
		
		units = Settings.getUnit(this);
		formatter = new UnitFormatter(getResources());

		tripStorage = TripStorage.getInstance(getApplicationContext());
		
		// Callers put the trip id under TRIP_ID; if the key is missing, Bundle.getLong reads 0,
		// the id this class treats specially.
		tripId = getIntent().getExtras().getLong("TRIP_ID");
		
		// Start tracking with Analytics
		tracker = Analytics.start(getApplication());

		// Add click listeners to the buttons
		Button delete = (Button) findViewById(R.id.tripdetail_delete_button);
		// Each listener receives this activity both as its owner and as its activity or context.
		delete.setOnClickListener(new DeleteTripListener(this, this));

		Button view = (Button) findViewById(R.id.tripdetail_viewinmap_button);
		view.setOnClickListener(new ViewMapListener(this, this));

		Button export = (Button) findViewById(R.id.tripdetail_exportsend_button);
		export.setOnClickListener(new ExportTripListener(this, this));

		Button share = (Button) findViewById(R.id.tripdetail_share_button);
		share.setOnClickListener(new ShareTripListener(this));
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the getInstance in onCreate.
		tripStorage.release();
		Analytics.stop();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		boolean needSync = false;
		
		boolean newPublished = ((ToggleButton) findViewById(R.id.tripdetail_published_tgl)).isChecked();
		if (published != newPublished) {
			// Publishing writes -1 and unpublishing writes 0; either change means a sync is
			// needed.
			if (newPublished)
				tripStorage.updatePublish(tripId, -1);
			else
				tripStorage.updatePublish(tripId, 0);
			needSync = true;
		}
		
		String newName = ((EditText)findViewById(R.id.tripdetail_name)).getText().toString();
		String newComment = ((EditText)findViewById(R.id.tripdetail_comment)).getText().toString();
		// Only text that differs from what was loaded causes a write.
		if (!newName.equals(tripName) || !newComment.equals(tripComment)) {
			tripStorage.updateTripInfo(tripId, newName, newComment);
			// An unpublished trip is renamed locally without starting a sync.
			if (newPublished) { // A published trip is synced again with its new name/comment
				tripStorage.updatePublish(tripId, -1);
				needSync = true;
			}
		}
		
		if (needSync) {
			startService(new Intent(getApplicationContext(), SyncService.class));
		}
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	
		// Reloading on every resume refreshes the screen after returning from the map. On failure
		// finish() is called, but the rest of this method still runs.
		if (!loadTripDetails()) {
			Toast.makeText(this, R.string.tripdetail_Empty_Trip, Toast.LENGTH_SHORT).show();
			finish();
		}
		
		// Trip 0 cannot be deleted from this screen.
		if (tripId == 0) {
			findViewById(R.id.tripdetail_delete_button).setEnabled(false);
		}
		
		tracker.trackPageView("/" + getClass().getSimpleName());
	}
}
