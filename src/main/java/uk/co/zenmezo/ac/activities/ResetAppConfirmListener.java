/*
 * Carries out the app reset once the user confirms. It stops the GPS service, clears all default
 * shared preferences, resets trip storage, shows a done dialog, and then asks the preference
 * screen to refresh. It reads both its activity and settings through the
 * ResetAppPreferenceListener that created it.
 */
package uk.co.zenmezo.ac.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.mixedgui.FeedbackDialogs;
import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.TripStorage;

final class ResetAppConfirmListener implements DialogInterface.OnClickListener {
	final ResetAppPreferenceListener parent;
	
	ResetAppConfirmListener(ResetAppPreferenceListener parent) {
		this.parent = parent;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// Stop the GPS service
		parent.activity.stopService(new Intent(parent.activity, GPSService.class));
		
		// Remove all settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent.activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		// commit writes synchronously, so the cleared preferences are stored before the trip
		// storage is reset and the dialog appears.
		editor.commit();
		
		// Reset the trip storage
		TripStorage storage = TripStorage.getInstance(parent.settings.getApplicationContext());
		storage.reset(parent.settings.getApplicationContext());
		// This release matches the getInstance just above, in the same way the activities match
		// theirs in onDestroy.
		storage.release();
		
		// Show confirmation
		FeedbackDialogs.showMessageDialog(parent.activity, R.string.dlg_app_reset_done_title, R.string.dlg_app_reset_done_message);
		
		// Force preferences to be reloaded -- not sure if this has any effect
		((PreferenceActivity)parent.activity).onContentChanged();
	}
}
