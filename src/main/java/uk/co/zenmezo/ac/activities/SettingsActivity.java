/*
 * Shows the preference screen from R.xml.preferences and attaches click listeners to its feedback,
 * about and reset entries. Analytics starts on create, logs a page view on each resume and stops
 * on destroy.
 */
package uk.co.zenmezo.ac.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.util.Analytics;

/**
 * Implement the Settings screen for the AC application.
 */
public class SettingsActivity extends PreferenceActivity {

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		tracker = Analytics.start(getApplication());

		// findPreference returns null for a key that the preferences XML lacks, so these keys must
		// match entries in that resource.
		Preference feedbackPreference = findPreference("feedback");
		feedbackPreference.setOnPreferenceClickListener(new NullMessageDialogListener(this, this));

		Preference about = findPreference("about");
		about.setOnPreferenceClickListener(new AboutPreferenceListener(this, this));
		
		Preference reset = findPreference("reset");
		reset.setOnPreferenceClickListener(new ResetAppPreferenceListener(this, this));
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		Analytics.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tracker.trackPageView("/" + getClass().getSimpleName());
	}

}
