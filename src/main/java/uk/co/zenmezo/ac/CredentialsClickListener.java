/*
 * Shows a dialog with the user and key stored in TripStorage when its view is clicked, or "Not yet
 * initialised" when no identity is stored. The storage is fetched on each click and released in
 * the finally block.
 */
package uk.co.zenmezo.ac;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import uk.co.zenmezo.ac.service.TripStorage;

final class CredentialsClickListener implements android.view.View.OnClickListener {

	final Activity activity;
	final ManagementActivity managementActivity;

	CredentialsClickListener(ManagementActivity managementActivity, Activity activity) {
		this.managementActivity = managementActivity;
		this.activity = activity;
	}

	public final void onClick(View v) {
		TripStorage tripStorage = null;
		try {
			tripStorage = TripStorage.getInstance(activity);

			String[] credentials = tripStorage.getIdentity();
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("Credentials");
			if (credentials == null) {
				alert.setMessage("Not yet initialised");
			} else {
				// The identity is read as an array whose index 0 is shown as the user and index 1
				// as the key.
				alert.setMessage("User: " + credentials[0] + "\n" + "Key: " + credentials[1]);
			}
			alert.show();
		} finally {
			if (tripStorage != null) {
				tripStorage.release();
			}
		}
	}
}
