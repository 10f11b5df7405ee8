/*
 * Wires every menu button to one click handler, which finds the button's index in BUTTONS and
 * starts the screen at that index in SCREENS. The two arrays are read in parallel, so they must
 * keep the same length and order. For example, the seventh button, mainmenu_management, opens
 * ManagementActivity.
 */
package uk.co.zenmezo.ac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import uk.co.zenmezo.ac.activities.MapWithFourValuesActivity;
import uk.co.zenmezo.ac.activities.MapWithTwoValuesActivity;
import uk.co.zenmezo.ac.activities.SettingsActivity;
import uk.co.zenmezo.ac.activities.TenValuesActivity;
import uk.co.zenmezo.ac.activities.TripsLogActivity;
import uk.co.zenmezo.ac.activities.TwoBigTwoSmallActivity;

/**
 * The launcher: one button for each screen of the app.
 */
public class MainMenuActivity extends Activity implements View.OnClickListener {

	static final int[] BUTTONS = { R.id.mainmenu_twobigtwosmall, R.id.mainmenu_tenvalues,
			R.id.mainmenu_mapwithtwovalues, R.id.mainmenu_mapwithfourvalues, R.id.mainmenu_tripslog,
			R.id.mainmenu_settings, R.id.mainmenu_management };

	static final Class<?>[] SCREENS = { TwoBigTwoSmallActivity.class, TenValuesActivity.class,
			MapWithTwoValuesActivity.class, MapWithFourValuesActivity.class, TripsLogActivity.class,
			SettingsActivity.class, ManagementActivity.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenu);
		for (int id : BUTTONS) {
			// Every id in BUTTONS must exist in the mainmenu layout; otherwise findViewById
			// returns null and onCreate fails here.
			findViewById(id).setOnClickListener(this);
		}
	}

	public void onClick(View v) {
		for (int i = 0; i < BUTTONS.length; i++) {
			// A view whose id is not in BUTTONS starts nothing.
			if (BUTTONS[i] == v.getId()) {
				startActivity(new Intent(this, SCREENS[i]));
			}
		}
	}
}
