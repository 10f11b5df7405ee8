/*
 * Clears the identity held in TripStorage when its view is clicked and confirms with a long toast.
 * The storage instance is fetched on each click and released in a finally block after the clear
 * and the toast.
 */
package uk.co.zenmezo.ac;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import uk.co.zenmezo.ac.service.TripStorage;

final class ResetCredentialsClickListener implements android.view.View.OnClickListener {

	final Activity activity;
	final ManagementActivity managementActivity;

	ResetCredentialsClickListener(ManagementActivity managementActivity, Activity activity) {
		this.managementActivity = managementActivity;
		this.activity = activity;
	}

	public final void onClick(View v) {
		TripStorage tripStorage = null;
		try {
			tripStorage = TripStorage.getInstance(activity);
			tripStorage.clearIdentity();
			Toast.makeText(activity, "The Credentials has been reset", Toast.LENGTH_LONG).show();
		} finally {
			tripStorage.release();
		}
	}
}
