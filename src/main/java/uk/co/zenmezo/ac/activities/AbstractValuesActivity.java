/*
 * Base for screens that show live value views without a map. onCreate starts the GPS service,
 * keeps the screen on and opens analytics. onResume loads the calorie profile and starts a new
 * ValueViewUpdater over the whole content view, and onPause signals it to stop. A result carrying
 * VIEWID and KEY extras, as GaugePickerActivity sets them, updates the named value view in
 * onActivityResult.
 */
package uk.co.zenmezo.ac.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import uk.co.zenmezo.ac.mixedgui.OptionsMenuHandler;
import uk.co.zenmezo.ac.service.CalorieCalculator;
import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.Metric;
import uk.co.zenmezo.ac.util.Analytics;
import uk.co.zenmezo.ac.views.ValueViewUpdater;
import uk.co.zenmezo.ac.views.ValueWithUnitView;

/**
 * Abstract class that defines the behaviour for all Value Display activities in AC.
 */
public class AbstractValuesActivity extends Activity {

	GoogleAnalyticsTracker tracker;

	ValueViewUpdater valueUpdater;

	OptionsMenuHandler menuHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// VIEWID picks the view to update, and a null KEY falls back to INSTANT_KMH. When no
			// result intent comes back, data is null and nothing changes.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		stopUpdater();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return OptionsMenuHandler.updateMenuVisibility(menu);

	}

	@Override
	protected void onResume() {
		super.onResume();
		GPSService.promptEnableGps(this);
		// Loaded before the updater starts on each resume, so the values it shows use the current
		// profile.
		CalorieCalculator.loadProfile(this);
		startUpdater();
		tracker.trackPageView("/" + this.getClass().getSimpleName());
	}

	private void startUpdater() {
		valueUpdater = new ValueViewUpdater(this, findViewById(android.R.id.content), tracker);
		valueUpdater.start();
	}

	private void stopUpdater() {
		// Stopping is signalled through the flag, and the reference is dropped so the next resume
		// creates a fresh updater.
		valueUpdater.stopRequested.set(true);
		valueUpdater = null; // pick up later when needed
	}

}
