/*
 * Responds to a preference click by calling FeedbackDialogs.sendFeedbackEmail for the stored
 * activity, with null as its second argument, and reports the click as handled.
 */
package uk.co.zenmezo.ac.activities;

import android.app.Activity;
import android.preference.Preference;

import uk.co.zenmezo.ac.mixedgui.FeedbackDialogs;

final class NullMessageDialogListener implements Preference.OnPreferenceClickListener {
	final SettingsActivity settings;
	
	final Activity activity;
	
	NullMessageDialogListener(SettingsActivity settings, Activity activity) {
		this.settings = settings;
		this.activity = activity;
	}
	
	public final boolean onPreferenceClick(Preference preference) {
		FeedbackDialogs.sendFeedbackEmail(activity, null);
		return true;
	}
}
