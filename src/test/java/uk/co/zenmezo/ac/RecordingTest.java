/*
 * Drives recording through the dashboard's options menu and checks the points and trips in
 * TripStorage. Trip id 0 holds the points of the recording in progress: saving moves them to a new
 * trip, and discarding drops them. menu clicks an item and then creates any service it started, so
 * later rides reach a running GPS service.
 */
package uk.co.zenmezo.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.zenmezo.ac.activities.SettingsActivity;
import uk.co.zenmezo.ac.activities.TripsLogActivity;
import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.TripStorage;

public class RecordingTest extends AppTest {

	private void menu(Activity screen, int item) {
		assertTrue(shadowOf(screen).clickMenuItem(item));
		// Items that start a service only record the intent under Robolectric; this creates the
		// service.
		runStartedServices();
	}

	private int points(long trip) {
		TripStorage storage = TripStorage.getInstance(app);
		Cursor c = storage.queryPoints(trip);
		int count = c.getCount();
		c.close();
		storage.release();
		return count;
	}

	private static boolean visible(Menu menu, int item) {
		return menu.findItem(item).isVisible();
	}

	@Test
	public void savedRecordingIsListedAsANewTripWithItsPoints() {
		Activity screen = fromMenu(R.id.mainmenu_twobigtwosmall);
		menu(screen, R.id.menu_start_recording);
		assertTrue(gps().isRecording());
		ride(8);
		// Eight fixes one second apart leave four stored points, so not every fix is kept.
		assertEquals(4, points(0));
		menu(screen, R.id.menu_save_recording);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) save.findViewById(R.id.textinput_dialog_text);
		// The save dialog comes with a name already filled in, which the test replaces.
		assertFalse(name.getText().toString().isEmpty());
		name.setText("Morning ride");
		press(save, DialogInterface.BUTTON_POSITIVE);
		assertFalse(gps().isRecording());
		// After saving, the current trip is empty and the statistics start again from zero.
		assertEquals(0, points(0));
		assertEquals(0f, gps().getTripStats().tripDistance, 0f);

		TripsLogActivity log = open(TripsLogActivity.class, new Intent());
		ListAdapter trips = log.getListAdapter();
		// Two rows: the list's first row, and the saved trip at position 1, whose item id is the
		// new trip's id.
		assertEquals(2, trips.getCount());
		Cursor trip = (Cursor) trips.getItem(1);
		assertEquals("Morning ride", TripStorage.readString(trip, "NAME"));
		assertEquals(4, points(trips.getItemId(1)));
	}

	@Test
	public void discardAsksTwiceThenDropsThePoints() {
		Activity screen = fromMenu(R.id.mainmenu_twobigtwosmall);
		menu(screen, R.id.menu_start_recording);
		ride(5);
		menu(screen, R.id.menu_save_recording);
		// Declining the save dialog keeps the three points and brings up a second dialog;
		// confirming that one drops the points.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, points(0));
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, points(0));
		assertFalse(gps().isRecording());
	}

	@Test
	public void pauseStoresNoPointsUntilContinue() {
		Activity screen = fromMenu(R.id.mainmenu_twobigtwosmall);
		menu(screen, R.id.menu_start_recording);
		menu(screen, R.id.menu_pause_recording);
		ride(5);
		assertEquals(0, points(0));
		// Clicked directly, since the GPS service is already running from the dashboard.
		shadowOf(screen).clickMenuItem(R.id.menu_continue_recording);
		ride(5);
		// Five fixes after continuing give three points, as in the discard test; the five fixes
		// while paused gave none.
		assertEquals(3, points(0));
	}

	@Test
	public void resetSetsTheStatisticsBackToZero() {
		Activity screen = fromMenu(R.id.mainmenu_twobigtwosmall);
		ride(8);
		assertTrue(gps().getTripStats().tripDistance > 0);
		menu(screen, R.id.menu_reset);
		// The reset only happens once its dialog is confirmed.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0f, gps().getTripStats().tripDistance, 0f);
		assertEquals(0f, gps().getTripStats().maxKmh, 0f);
	}

	@Test
	public void preferencesOpensTheSettings() {
		Activity screen = fromMenu(R.id.mainmenu_twobigtwosmall);
		menu(screen, R.id.menu_preferences);
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recordingComesBackPausedWhenTheServiceStartsAgain() {
		Activity screen = fromMenu(R.id.mainmenu_twobigtwosmall);
		menu(screen, R.id.menu_start_recording);
		ride(3);
		close(screen);
		// A fresh service, built directly as when the system starts it again, reads back that a
		// recording exists and is now paused.
		GPSService again = Robolectric.buildService(GPSService.class).create().get();
		assertTrue(again.isRecording());
		assertTrue(again.isSuspended());
		// Destroyed by hand because this service has no controller in the list closeAll uses.
		again.onDestroy();
	}

	@Test
	public void menuShowsWhatTheRecordingStateAllows() {
		Activity screen = fromMenu(R.id.mainmenu_twobigtwosmall);
		Menu menu = new RoboMenu(screen);
		// The menu is built once and prepared again after each state change, since visibility is
		// set in onPrepareOptionsMenu.
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(visible(menu, R.id.menu_start_recording));
		assertFalse(visible(menu, R.id.menu_save_recording) || visible(menu, R.id.menu_pause_recording) || visible(menu, R.id.menu_continue_recording));
		gps().setRecording(true);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(visible(menu, R.id.menu_start_recording) || visible(menu, R.id.menu_continue_recording));
		assertTrue(visible(menu, R.id.menu_save_recording) && visible(menu, R.id.menu_pause_recording));
		gps().setSuspended(true);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(visible(menu, R.id.menu_continue_recording) && visible(menu, R.id.menu_save_recording));
		assertFalse(visible(menu, R.id.menu_pause_recording) || visible(menu, R.id.menu_start_recording));
	}
}
