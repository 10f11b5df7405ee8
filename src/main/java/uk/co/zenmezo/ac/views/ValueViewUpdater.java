/*
 * Runs a background loop that, until stopRequested is set, takes the trip state from the
 * GPSService singleton, pushes it into every ValueWithUnitView and RotatingLinearLayout under the
 * root view, and then sleeps for the user's update interval. On the first pass that actually runs,
 * each gauge also reloads its saved selection. At most once every four minutes it posts an
 * AnalyticsTickTask to the activity's UI thread. That task reads the activity and tracker fields
 * of this object. The static followHeadingFlag is shared with other code and decides whether
 * rotating layouts follow the heading.
 */
package uk.co.zenmezo.ac.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.zenmezo.ac.mixedgui.RotatingLinearLayout;
import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.TripState;

public final class ValueViewUpdater extends Thread {
	public static AtomicBoolean followHeadingFlag = new AtomicBoolean();
	public static AtomicBoolean followLocationFlag = new AtomicBoolean(true);
	public AtomicBoolean stopRequested = new AtomicBoolean(false);
	Activity activity;

	private View rootView;
	final GoogleAnalyticsTracker tracker;
	/**
	 * 240 * 1000 ms is 240 s, the minimum gap between two analytics ticks.
	 */
	private final long intervalMillis = 240 * 1000;

	public ValueViewUpdater(Activity activity, View rootView, GoogleAnalyticsTracker tracker) {
		this.activity = activity;
		this.rootView = rootView;
		this.tracker = tracker;
	}

	/**
	 * Walks the view tree depth first, so gauges nested at any level get the same state and reload
	 * flag.
	 */
	private void updateViews(ViewGroup viewGroup, TripState ts, boolean reload) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View ctrl = viewGroup.getChildAt(i);
			if (ctrl instanceof ValueWithUnitView) {
				ValueWithUnitView view = (ValueWithUnitView) ctrl;
				if (reload) {
					view.loadSelection();
				}
				view.setValueSource(ts);
				view.postInvalidate();
			}
			if (ctrl instanceof ViewGroup) {
				updateViews((ViewGroup) ctrl, ts, reload);
			}
			if (ctrl instanceof RotatingLinearLayout) {
				RotatingLinearLayout l = (RotatingLinearLayout) ctrl;
				// Tilt is touched only when the heading or the follow-heading flag changed.
				if (l.getTiltAngle() != ts.heading || l.isTilted() != followHeadingFlag.get()) {
					l.setTiltAngle(ts.heading);
					l.setEnabled(followHeadingFlag.get());
					l.postInvalidate();
				}
			}
		}
	}

	@Override
	public final void run() {
		setName("ValueViewUpdater");
		boolean first = true;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		// The preference is stored as a string of milliseconds with a default of 1000, and
		// parseInt throws before the loop starts if it is not numeric.
		int interval = Integer.parseInt(settings.getString("update_interval", "1000"));
		// Starting at 0 makes the very first iteration send a tick.
		long nexttick = 0;
		while (stopRequested.get() == false) {
			try {
				GPSService s = GPSService.getInstance();
				if (s != null && s.getTripStats() != null) {
					TripState ts = s.getTripStats();
					if (rootView != null) {
						// first is cleared only after a pass that ran, so the selection reload
						// waits until a trip state exists.
						updateViews((ViewGroup) rootView, ts, first);
						first = false;
					}
				}
				if (nexttick + intervalMillis < System.currentTimeMillis()) {
					nexttick = System.currentTimeMillis();
					activity.runOnUiThread(new AnalyticsTickTask(this));
				}

				Thread.sleep(interval);
			} catch (InterruptedException e) {
				Log.e("ValueViewUpdater", "Thread Interrupted", e);
			}
		}
	}

}
