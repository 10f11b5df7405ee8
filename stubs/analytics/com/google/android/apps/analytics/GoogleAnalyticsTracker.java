// Stand-in for the Google Analytics tracker, an analytics service that is not rebuilt: it logs what
// the app reports and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        Log.d("Analytics", "session " + accountId);
    }

    public void trackPageView(String page) {
        Log.d("Analytics", "page " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d("Analytics", "event " + category + "/" + action + "/" + label + "/" + value);
    }

    /**
     * Always false here; the real dispatch sends queued hits and tells whether it began.
     */
    public boolean dispatch() {
        return false;
    }

    public void stopSession() {
        Log.d("Analytics", "session stopped");
    }
}
