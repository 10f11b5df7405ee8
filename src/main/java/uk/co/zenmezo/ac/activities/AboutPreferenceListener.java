/*
 * Responds to a preference click by showing the about dialog, with its title and message strings,
 * over the activity given at construction.
 */
package uk.co.zenmezo.ac.activities;

import android.app.Activity;
import android.preference.Preference;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.mixedgui.FeedbackDialogs;

final class AboutPreferenceListener implements Preference.OnPreferenceClickListener {
	final SettingsActivity settings;
	
	final Activity activity;
	
	AboutPreferenceListener(SettingsActivity settings, Activity activity) {
		this.settings = settings;
		this.activity = activity;
	}
	
	/**
	 * Returning true reports the click as handled, so the preference's own click handling does not
	 * run.
	 */
	public final boolean onPreferenceClick(Preference preference) {
		FeedbackDialogs.showMessageDialog(activity, R.string.dlg_about_title, R.string.dlg_about_message);
		return true;
	}
}
