/*
 * Checks that the manifest's launch intent names the main menu. It then taps each button in turn
 * and verifies which screen opened, that the screen has a content view, and that nothing else was
 * started. The button and screen lists must keep the order of BUTTONS and SCREENS in
 * MainMenuActivity.
 */
package uk.co.zenmezo.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;

public class MainMenuTest extends AppTest {

	@Test
	public void eachButtonOpensItsScreen() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
		MainMenuActivity menu = open(MainMenuActivity.class, launch);
		int[] buttons = { R.id.mainmenu_twobigtwosmall, R.id.mainmenu_tenvalues, R.id.mainmenu_mapwithtwovalues,
				R.id.mainmenu_mapwithfourvalues, R.id.mainmenu_tripslog, R.id.mainmenu_settings, R.id.mainmenu_management };
		String[] screens = { "TwoBigTwoSmallActivity", "TenValuesActivity", "MapWithTwoValuesActivity",
				"MapWithFourValuesActivity", "TripsLogActivity", "SettingsActivity", "ManagementActivity" };
		for (int i = 0; i < buttons.length; i++) {
			((Button) menu.findViewById(buttons[i])).performClick();
			Activity screen = openNext(menu);
			assertEquals(screens[i], screen.getClass().getSimpleName());
			assertNotNull(screen.getWindow().getDecorView().findViewById(android.R.id.content));
			// Closing each screen before the next tap leaves only the menu open.
			close(screen);
		}
		// No started intent is left over, so no tap started more than the one screen openNext
		// took.
		assertEquals(null, shadowOf(menu).getNextStartedActivity());
	}
}
