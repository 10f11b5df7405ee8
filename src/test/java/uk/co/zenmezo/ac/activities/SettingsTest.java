/*
 * Tests the settings screen and TripStorage's maintenance calls. Preferences are changed through
 * the screen's own preference objects, and the dashboard, the calorie figure and the map are then
 * checked to follow them. Feedback, about and reset are driven through their click listeners and
 * dialogs. Further tests export, change and import the database, reuse trip ids after
 * resetSequence, and read back defaults when stored values are missing or unreadable.
 */
package uk.co.zenmezo.ac.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

import uk.co.zenmezo.ac.AppTest;
import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.mixedgui.ColorScheme;
import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.TripStorage;
import uk.co.zenmezo.ac.units.UnitSystem;
import uk.co.zenmezo.ac.util.Settings;

public class SettingsTest extends AppTest {

	private static void click(SettingsActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		// Calls the preference's listener directly, running the same code a tap would.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void settingsTakeEffectOnTilesCaloriesAndMaps() throws Exception {
		SettingsActivity settings = (SettingsActivity) fromMenu(R.id.mainmenu_settings);
		((ListPreference) settings.findPreference("unit")).setValue("IMPERIAL");
		((ListPreference) settings.findPreference("palette")).setValue("BLACK_ON_WHITE");
		((EditTextPreference) settings.findPreference("weight")).setText("12");
		((EditTextPreference) settings.findPreference("age")).setText("50");
		((EditTextPreference) settings.findPreference("update_interval")).setText("200");
		((CheckBoxPreference) settings.findPreference("show_traffic")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("use_satellite")).setChecked(true);
		close(settings);

		Activity dashboard = fromMenu(R.id.mainmenu_twobigtwosmall);
		// Twenty fixes ten seconds apart move 0.001 degrees, about 111 m, per step, so the speed
		// stays about 40 km/h while moving time builds up for the calorie check.
		ride(20, 10);
		List<String> speed = drawnTexts(dashboard.findViewById(R.id.tbts_ValueWithUnitView1));
		assertEquals("Speed (mph)", speed.get(0));
		// The drawn value takes the palette's highlight colour, which is black for BLACK_ON_WHITE.
		assertEquals(ColorScheme.BLACK_ON_WHITE.highlightColor, textColor);
		assertEquals(Color.BLACK, textColor);
		assertEquals("Distance (mi)", drawnTexts(dashboard.findViewById(R.id.tbts_ValueWithUnitView2)).get(0));
		// An imperial weight is scaled by 6.350293, so 12 becomes 76.2035.
		assertEquals(12 * 6.350293f, Settings.getWeight(app), 1e-3f);
		// With weight 76.2035 and age 50, this is (66 + 1043.99 + 850 - 335) / 24 = 1624.99 / 24,
		// about 67.71 an hour.
		float hourlyBmr = (66f + 13.7f * 12 * 6.350293f + 850f - 6.7f * 50) / 24;
		GPSService gps = gps();
		// Calories must equal moving hours times METs times that hourly figure, within 0.01.
		assertEquals(gps.getTripStats().movingTime / 3600000f * gps.getTripStats().mets * hourlyBmr,
				gps.getTripStats().calories, 0.01f);
		close(dashboard);

		MapView map = (MapView) fromMenu(R.id.mainmenu_mapwithfourvalues).findViewById(R.id.mapview_in_mapwithfourvalues);
		// The four-value map reads both map settings.
		assertTrue(map.isTraffic() && map.isSatellite());
	}

	@Test
	public void feedbackOpensTheEmailAndAboutShowsTheDialog() {
		SettingsActivity settings = (SettingsActivity) fromMenu(R.id.mainmenu_settings);
		click(settings, "feedback");
		Intent email = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The subject comes from the app's string resource.
		assertEquals(app.getString(R.string.cfg_feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		click(settings, "about");
		assertEquals(app.getString(R.string.dlg_about_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void resetAppAsksThenClearsSettingsAndTrips() {
		// Opening a dashboard first starts the GPS service, which the confirmed reset then stops.
		fromMenu(R.id.mainmenu_tenvalues);
		storeTrip("Old", "", 2);
		SettingsActivity settings = (SettingsActivity) fromMenu(R.id.mainmenu_settings);
		((ListPreference) settings.findPreference("unit")).setValue("IMPERIAL");
		click(settings, "reset");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Cancelling keeps everything: the stored trip plus the list's other row still count 2.
		assertEquals(2, trips());
		click(settings, "reset");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming stops the GPS service, empties the preferences and leaves one row, then shows
		// a done dialog.
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
		assertEquals(1, trips());
		assertEquals(app.getString(R.string.dlg_app_reset_done_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static void assertRefusedWhileOpen(Runnable call) {
		try {
			// Passes only if the call throws IllegalStateException; any other exception, or a
			// normal return, fails the test.
			call.run();
			fail("storage was open");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void databaseExportedChangedAndImportedHoldsTheExportedTrips() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long a = storeTrip("A", "", 2);
		storeTrip("B", "", 2);
		File exported = TripStorage.exportDatabase(app);
		// The export lands in a BicyComp folder on external storage, under the database's name.
		assertEquals(new File(new File(Environment.getExternalStorageDirectory(), "BicyComp"), "TRIPSTORAGE"), exported);
		TripStorage storage = TripStorage.getInstance(app);
		storage.deleteTrip(a);
		// The lambdas wrap IOException because a Runnable cannot throw checked exceptions. All
		// three calls are refused while the instance taken above is still held.
		assertRefusedWhileOpen(() -> { try { TripStorage.exportDatabase(app); } catch (java.io.IOException e) { throw new AssertionError(e); } });
		assertRefusedWhileOpen(() -> { try { TripStorage.importDatabase(app); } catch (java.io.IOException e) { throw new AssertionError(e); } });
		assertRefusedWhileOpen(() -> TripStorage.deleteStorage(app));
		storage.release();
		// After the release, B and the list's other row remain, giving 2.
		assertEquals(2, trips());
		TripStorage.importDatabase(app);
		// The import brings back the exported copy, which still had A, giving 3.
		assertEquals(3, trips());
		TripStorage.deleteStorage(app);
		// deleteStorage removes the database file itself.
		assertFalse(app.getDatabasePath("TRIPSTORAGE").exists());
	}

	@Test
	public void resetSequenceMakesNewTripsFollowTheHighestStored() {
		storeTrip("1", "", 1);
		long second = storeTrip("2", "", 1);
		long third = storeTrip("3", "", 1);
		TripStorage storage = TripStorage.getInstance(app);
		storage.deleteTrip(third);
		// With the third trip deleted, the next insert takes the id after the highest stored trip:
		// second + 1.
		storage.resetSequence();
		assertEquals(second + 1, storage.insertTrip("again", ""));
		storage.release();
	}

	@Test
	public void settingsFallBackOnMissingOrBadValues() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With nothing stored, the defaults are metric, yellow on orange, age 30 and weight 60.
		assertEquals(UnitSystem.METRIC, Settings.getUnit(app));
		assertEquals(ColorScheme.YELLOW_ON_ORANGE, Settings.getPalette(app));
		assertEquals(30, Settings.getAge(app));
		assertEquals(60f, Settings.getWeight(app), 0f);
		// Unknown names and non-numbers fall back to the same defaults rather than failing.
		prefs.edit().putString("unit", "FURLONGS").putString("palette", "PINK").putString("age", "old").putString("weight", "heavy").commit();
		assertEquals(UnitSystem.METRIC, Settings.getUnit(app));
		assertEquals(ColorScheme.YELLOW_ON_ORANGE, Settings.getPalette(app));
		assertEquals(30, Settings.getAge(app));
		assertEquals(60f, Settings.getWeight(app), 0f);
		prefs.edit().putString("weight", "70").commit();
		assertEquals(70f, Settings.getWeight(app), 0f);
		prefs.edit().putString("unit", "IMPERIAL").putString("weight", "10").commit();
		// Under imperial units, "10" becomes 10 x 6.350293 = 63.50293.
		assertEquals(63.50293f, Settings.getWeight(app), 1e-4f);
	}
}
