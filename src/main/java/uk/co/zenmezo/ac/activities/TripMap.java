/*
 * Draws a stored trip on a map as a chain of TrackLineOverlay segments between consecutive points,
 * then centres and zooms the map on their bounding box. onCreate sets up the map view and reads
 * TRIP_ID. Each onResume reapplies the satellite setting, clears the overlays, queries the trip
 * again and rebuilds the lines. onDestroy releases storage and stops analytics.
 */
package uk.co.zenmezo.ac.activities;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.mixedgui.TrackLineOverlay;
import uk.co.zenmezo.ac.service.TripStorage;
import uk.co.zenmezo.ac.util.Analytics;

public class TripMap extends MapActivity {

	private MapView mapView;
	
	private long tripId;
	
	private GoogleAnalyticsTracker tracker;

	private TripStorage tripStorage;
	
	private Handler handler;

	/**
	 * Bounding box in microdegrees, started at opposite extremes so that the first extendBounds
	 * call sets all four values. The fields are not reset between resumes, so the box can only
	 * grow.
	 */
	int minLatitudeE6 = Integer.MAX_VALUE;
	int minLongitudeE6 = Integer.MAX_VALUE;
	int maxLatitudeE6 = Integer.MIN_VALUE;
	int maxLongitudeE6 = Integer.MIN_VALUE;

	/**
	 * Widens the box on each axis independently to include the point.
	 */
	private void extendBounds(GeoPoint point) {
		if (point.getLatitudeE6() < minLatitudeE6)
			minLatitudeE6 = point.getLatitudeE6();
		if (point.getLatitudeE6() > maxLatitudeE6)
			maxLatitudeE6 = point.getLatitudeE6();

		if (point.getLongitudeE6() < minLongitudeE6)
			minLongitudeE6 = point.getLongitudeE6();
		if (point.getLongitudeE6() > maxLongitudeE6)
			maxLongitudeE6 = point.getLongitudeE6();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tripmap);

		mapView = (MapView) findViewById(R.id.mapview_in_tripmap);
		mapView.setBuiltInZoomControls(true);
		mapView.displayZoomControls(true);
		// The zoom level of 16 applies until onResume zooms to the trip's span.
		mapView.getController().setZoom(16);
		mapView.postInvalidate();

		// Start tracking with Analytics
		tracker = Analytics.start(getApplication());

		tripStorage = TripStorage.getInstance(getApplicationContext());

		tripId = getIntent().getExtras().getLong("TRIP_ID");

		handler = new Handler();
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tripStorage.release();
		Analytics.stop();
	}

	/**
	 * @see com.google.android.maps.MapActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Satellite view follows the use_satellite preference, which defaults to false. Reading it
		// on resume means a change made in settings takes effect on return.
		mapView.setSatellite(prefs.getBoolean("use_satellite", false));

		Cursor trip = null;
		Cursor points = null;
		try {
			trip = tripStorage.queryTrip(tripId);
			trip.moveToFirst();
			
			setTitle(trip.getString(trip.getColumnIndex("NAME")));

			// *Always* clear all overlays when this resumes!
			List<Overlay> mapOverlays = mapView.getOverlays(); 
			// Without this clear, each resume would add another copy of every track segment.
			mapOverlays.clear();
			
			Paint paint = new Paint();
			paint.setColor(Color.BLUE);
			paint.setStrokeWidth(5.0f);
			// An alpha of 0x96 is 150 out of 255, which makes the blue line partly transparent.
			paint.setAlpha(0x96);
			
			points = tripStorage.queryPoints(tripId);
			int columnLatitude = points.getColumnIndex("LATITUDE");
			int columnLongitude = points.getColumnIndex("LONGITUDE");

			if (points.moveToFirst()) { 
				// Degrees multiplied by 1000000 and truncated to int give the E6 units that
				// GeoPoint takes; for example, 51.5 becomes 51500000.
				GeoPoint p1 = new GeoPoint((int)(points.getDouble(columnLatitude) * 1000000), (int)(points.getDouble(columnLongitude) * 1000000));
				extendBounds(p1);
				// On the first pass p1 and p2 are both the first point, which gives a zero-length
				// segment. After that, each segment joins the previous point to the current one,
				// so n points produce n overlays.
				while (true) {
					GeoPoint p2 = new GeoPoint((int)(points.getDouble(columnLatitude) * 1000000), (int)(points.getDouble(columnLongitude) * 1000000));
					extendBounds(p2);
					Overlay line = new TrackLineOverlay(p1, p2, paint);
					mapOverlays.add(line);
					// moveToNext returns false after the last row, which ends the loop.
					if (!points.moveToNext())
						break;
					
					p1 = p2;
				}
			}
			
			// Computed as min plus half the span so int addition of two large values does not
			// overflow. 51000000 and 51600000 give 51300000.
			// With no points the bounds are still at their extremes, and the map stays as it is.
			if (minLatitudeE6 <= maxLatitudeE6) {
				int centerLat = minLatitudeE6 + (maxLatitudeE6 - minLatitudeE6) / 2;
				int centerLon = minLongitudeE6 + (maxLongitudeE6 - minLongitudeE6) / 2;

				MapController controller = mapView.getController();
				controller.setCenter(new GeoPoint(centerLat, centerLon));
				// Both spans are in E6 units; a single point gives spans of 0.
				controller.zoomToSpan(maxLatitudeE6 - minLatitudeE6, maxLongitudeE6 - minLongitudeE6);
			}
		}
		finally {
			// Both cursors are closed even when a query or a drawing step throws.
			if (trip != null && !trip.isClosed()) trip.close();
			if (points != null && !points.isClosed()) points.close();
		}

		tracker.trackPageView("/" + getClass().getSimpleName());
	}
}
