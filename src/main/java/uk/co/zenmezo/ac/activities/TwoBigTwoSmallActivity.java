/*
 * Activity that sets the twobigtwosmall layout after its parent's onCreate has run, and creates a
 * Handler bound to the thread running onCreate.
 */
package uk.co.zenmezo.ac.activities;

import android.os.Bundle;
import android.os.Handler;

import uk.co.zenmezo.ac.R;

/**
 * 2 x Big, 2 x small.
 * 
 */
public class TwoBigTwoSmallActivity extends AbstractValuesActivity {

	Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twobigtwosmall);
		handler = new Handler();
	}
}
