package uk.co.zenmezo.ac.util;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.atomic.AtomicInteger;

import uk.co.zenmezo.ac.R;

/**
 * Helper class for starting and stopping Google Analytics.
 */
public final class Analytics {
	
	private static GoogleAnalyticsTracker tracker;
	private static int dispatchInterval = 30;
	/**
	 * Counts callers between start and stop. The tracker is created on the first start and torn
	 * down only when the count returns to zero.
	 */
	private static AtomicInteger activeCount = new AtomicInteger(0);
	
	/**
	 * Start the Google Analytics session.
	 * @param application Application context.
	 * @return A Google analytics tracker.
	 */
	public static GoogleAnalyticsTracker start(Application application) {		
		if (tracker == null) {
			tracker = GoogleAnalyticsTracker.getInstance();
		
			// The stored key uses figure dashes, which
			// are translated back to regular dashes.
			String key = application.getString(R.string.cfg_google_analytics_code);
			key = key.replace('\u2012', '-');
			tracker.startNewSession(key, dispatchInterval, application);
		}
		
		// Every start, including those that reuse the tracker, must be matched by exactly one
		// stop.
		activeCount.incrementAndGet();
		return tracker;
	}
	
	/**
	 * Stop the Google Analytics session.
	 */
	public static void stop() {		
		if (activeCount.decrementAndGet() == 0) {
			tracker.dispatch();
			tracker.stopSession();
			tracker = null;
		}		
	}
}
