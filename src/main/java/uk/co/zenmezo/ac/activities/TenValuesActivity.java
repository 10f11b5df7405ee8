package uk.co.zenmezo.ac.activities;

import android.os.Bundle;

import uk.co.zenmezo.ac.R;

/**
 * Shows 10 fields for configurable values on the UI.
 */
public class TenValuesActivity extends AbstractValuesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only sets the layout; updating and lifecycle handling come from AbstractValuesActivity.
		setContentView(R.layout.tenvalues);
	}
}
