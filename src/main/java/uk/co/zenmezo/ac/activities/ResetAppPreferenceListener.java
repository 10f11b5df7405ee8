/*
 * Handles the reset preference by showing a cancelable Yes/No confirmation. Yes hands over to
 * ResetAppConfirmListener, which reads this listener's settings and activity fields. No or cancel
 * leaves everything unchanged.
 */
package uk.co.zenmezo.ac.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;

import uk.co.zenmezo.ac.R;

final class ResetAppPreferenceListener implements Preference.OnPreferenceClickListener {
	final SettingsActivity settings;
	
	final Activity activity;
	
	ResetAppPreferenceListener(SettingsActivity settings, Activity activity) {
		this.settings = settings;
		this.activity = activity;
	}
	
	public final boolean onPreferenceClick(Preference preference) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dlg_reset_app_title)
		       .setMessage(R.string.dlg_reset_app_message)
		       .setCancelable(true)
		       .setPositiveButton(R.string.dlg_Yes, new ResetAppConfirmListener(this))
		       .setNegativeButton(R.string.dlg_No, null);
		AlertDialog alert = builder.create();
		
		alert.show();
		
		// true marks the click as handled.
		return true;
	}
}
