/*
 * Shows the management layout and gives its two buttons their listeners, one for the credentials
 * and one for resetting them; the listeners do the work.
 */
package uk.co.zenmezo.ac;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows and resets the credentials used with the trip server.
 */
public class ManagementActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.management);
		findViewById(R.id.management_credentials).setOnClickListener(new CredentialsClickListener(this, this));
		findViewById(R.id.management_reset).setOnClickListener(new ResetCredentialsClickListener(this, this));
	}
}
