/*
 * Base for map screens that show live values over a map view. onCreate starts the GPS service,
 * keeps the screen on and opens analytics. A subclass must set its content view and call
 * initMapView inside onCreate, because onResume and onPause use mapView and locationOverlay. Each
 * resume applies the traffic and satellite preferences, enables location tracking and starts a
 * fresh ValueViewUpdater over the whole content view. Each pause disables location and signals
 * that updater to stop. onActivityResult applies a chosen metric to the value view whose id comes
 * back in the result.
 */
package uk.co.zenmezo.ac.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.List;

import uk.co.zenmezo.ac.mixedgui.LocateOverlay;
import uk.co.zenmezo.ac.mixedgui.OptionsMenuHandler;
import uk.co.zenmezo.ac.mixedgui.TrackingOverlay;
import uk.co.zenmezo.ac.service.CalorieCalculator;
import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.Metric;
import uk.co.zenmezo.ac.util.Analytics;
import uk.co.zenmezo.ac.views.ValueViewUpdater;
import uk.co.zenmezo.ac.views.ValueWithUnitView;

/**
 * Abstract class that defines the behaviour for all the map activities in AC.
 */
public abstract class AbstractMapWithValuesActivity extends MapActivity {

	/**
	 * Replaced by a new updater on every resume and set to null on every pause, so at most one is
	 * held at a time.
	 */
	ValueViewUpdater valueUpdater;
	MyLocationOverlay locationOverlay;

	MapView mapView;

	GoogleAnalyticsTracker tracker;

	OptionsMenuHandler menuHelper;	
	
	
	/**
	 * Sets up the map view with the given id and adds the location overlays to it.
	 */
	protected final void initMapView(int mapViewId) {
		mapView = (MapView) findViewById(mapViewId);
		mapView.setBuiltInZoomControls(true);
		mapView.displayZoomControls(true);
		mapView.getController().setZoom(16);
		
		// Kept in locationOverlay, not just in the overlay list, so onResume and onPause can
		// enable and disable location on it.
		locationOverlay = new TrackingOverlay(this,mapView);
		
		List<Overlay> mapOverlays = mapView.getOverlays();		
		mapOverlays.add(locationOverlay);		
		mapOverlays.add(new LocateOverlay(this));
		
		// Requests a redraw so the newly added overlays appear.
		mapView.postInvalidate();
	}	

	/**
	 * Override if appropriate to force a route to be displayed on the map
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// The result carries VIEWID, the id of the value view to update, and KEY, the chosen
			// Metric. A null KEY falls back to INSTANT_KMH, and a null data intent leaves every
			// view unchanged.
			final int viewId = data.getExtras().getInt("VIEWID");
			final Metric newMetric = (Metric) data.getExtras().get("KEY");
			final Metric metric;
			if (newMetric == null) {
				metric = Metric.INSTANT_KMH;
			} else {
				metric = newMetric;
			}
			((ValueWithUnitView) findViewById(viewId)).setSelection(metric);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested on every create, so each map screen asks for the GPS service before it starts
		// showing values.
		startService(new Intent(this, GPSService.class));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		tracker = Analytics.start(getApplication());
		menuHelper = new OptionsMenuHandler(tracker);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return OptionsMenuHandler.inflateOptionsMenu(this, menu);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Analytics.stop();
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return menuHelper.handleMenuItem(this, item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationOverlay.disableMyLocation();
		stopUpdater();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return OptionsMenuHandler.updateMenuVisibility(menu);

	}
	@Override
	protected void onResume() {
		super.onResume();

		// Map display settings are reread here on every resume, so a change made on the settings
		// screen shows when the user returns.
		GPSService.promptEnableGps(this);

		//there are some settings for the map
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mapView.setTraffic(prefs.getBoolean("show_traffic", false));
		mapView.setSatellite(prefs.getBoolean("use_satellite", false));


		CalorieCalculator.loadProfile(this);
		// Location and the updater start only after the calorie profile is loaded, and onPause
		// undoes both steps.
		locationOverlay.enableMyLocation();
		
		startUpdater();
		tracker.trackPageView("/"+getClass().getSimpleName());
	}
	
	
	private void startUpdater() {

		valueUpdater = new ValueViewUpdater(this, findViewById(android.R.id.content), tracker);
		valueUpdater.start();
	}

	private void stopUpdater() {
		// Stopping is signalled through the updater's stopRequested flag rather than by a call.
		// The reference is then dropped, and the next onResume builds a new updater.
		valueUpdater.stopRequested.set(true);
		valueUpdater = null; // pick up later when needed
	}

}
