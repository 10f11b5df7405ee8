/*
 * Exercises the live screens while the GPS service runs: ride feeds fixes, then each test reads
 * the service's TripState and the texts the tiles draw. The tests cover speed and distance, the
 * location and time tiles, the ongoing notification, the prompt when GPS is off, the gauge picker
 * and the map's following modes. Each test opens its screen from the main menu, and the GPS
 * service is created from the intent that screen sent.
 */
package uk.co.zenmezo.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import uk.co.zenmezo.ac.activities.GaugePickerActivity;
import uk.co.zenmezo.ac.activities.MapWithTwoValuesActivity;
import uk.co.zenmezo.ac.activities.TenValuesActivity;
import uk.co.zenmezo.ac.activities.TwoBigTwoSmallActivity;
import uk.co.zenmezo.ac.mixedgui.RotatingLinearLayout;
import uk.co.zenmezo.ac.mixedgui.TrackLineOverlay;
import uk.co.zenmezo.ac.service.TripState;
import uk.co.zenmezo.ac.views.ValueViewUpdater;

public class LiveRideTest extends AppTest {

	private static double number(String text) {
		// Values may be drawn with a decimal comma under some locales; turning it into a dot lets
		// parseDouble read them, so "40,0" becomes 40.0.
		return Double.parseDouble(text.replace(',', '.'));
	}

	@Test
	public void dashboardShowsSpeedAndDistanceOfTheRide() throws Exception {
		Activity dashboard = fromMenu(R.id.mainmenu_twobigtwosmall);
		assertTrue(dashboard instanceof TwoBigTwoSmallActivity);
		ride(8);
		TripState state = gps().getTripStats();
		assertTrue(state.moving);
		// Each fix is 0.0001 degrees, about 11.12 m, north of the last and one second later; 11.12
		// m/s times 3.6 is about 40 km/h.
		assertEquals(40.0, state.instantKmh, 1.0);
		// Eight fixes leave seven gaps, but the expected distance counts only five of them: 5 x
		// 11.12 = 55.6 m.
		assertEquals(5 * 11.12, state.tripDistance, 0.5);
		// A heading of 0 is due north, the direction of the ride.
		assertEquals(0.0, state.heading, 1.0);
		assertTrue(state.sunrise > 0 && state.sunset > state.sunrise);
		List<String> speed = drawnTexts(dashboard.findViewById(R.id.tbts_ValueWithUnitView1));
		assertEquals("Speed (km/h)", speed.get(0));
		assertEquals(40, number(speed.get(1)), 1);
		List<String> distance = drawnTexts(dashboard.findViewById(R.id.tbts_ValueWithUnitView2));
		assertEquals("Distance (m)", distance.get(0));
		assertEquals(55.6, number(distance.get(1)), 0.5);
	}

	@Test
	public void locationTileShowsLatitudeAndLongitude() throws Exception {
		Activity dashboard = fromMenu(R.id.mainmenu_tenvalues);
		assertTrue(dashboard instanceof TenValuesActivity);
		ride(4);
		List<String> location = drawnTexts(dashboard.findViewById(R.id.tv_ValueWithUnitView10));
		assertEquals("Location (lat/lon)", location.get(0));
		// ride(4) puts fixes at 51.5, 51.5001, 51.5002 and 51.5003, and the tile shows the last
		// one.
		assertEquals(51.5003, number(location.get(1)), 1e-6);
		assertEquals(-0.1, number(location.get(2)), 1e-6);
	}

	@Test
	public void timeTileShowsTheClockTimeOfTheFix() throws Exception {
		Activity dashboard = fromMenu(R.id.mainmenu_twobigtwosmall);
		SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
		// The clock is read before and after the ride, so the check still holds when the minute
		// turns during it.
		String before = clock.format(new Date());
		ride(4);
		String shown = drawnTexts(dashboard.findViewById(R.id.tbts_ValueWithUnitView4)).get(1).trim();
		String after = clock.format(new Date());
		assertTrue(shown + " read between " + before + " and " + after, shown.equals(before) || shown.equals(after));
	}

	@Test
	public void gpsServiceNotificationOpensTheMainMenu() {
		fromMenu(R.id.mainmenu_tenvalues);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The GPS service's notification must be ongoing, and its content intent must lead to the
		// menu screen.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainMenuActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void gpsOffAsksToSwitchItOn() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched off before the dashboard opens, so the dashboard's start-up check finds
		// it disabled.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity dashboard = fromMenu(R.id.mainmenu_twobigtwosmall);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dlg_pls_enable_gps_title), shadowOf(dialog).getTitle());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The positive button sends the rider to the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dashboard).getNextStartedActivity().getAction());
	}

	@Test
	public void gaugePickerChoiceShowsOnTheTileAndIsKept() throws Exception {
		Activity dashboard = fromMenu(R.id.mainmenu_twobigtwosmall);
		dashboard.findViewById(R.id.tbts_ValueWithUnitView3).performClick();
		// The tile click asks for a result, so the picker is opened with the recorded intent.
		Intent asked = shadowOf(dashboard).getNextStartedActivityForResult().intent;
		GaugePickerActivity picker = (GaugePickerActivity) open(GaugePickerActivity.class, asked);
		// Fitness > Heart rate is not there yet: come back later, and the picker stays
		assertFalse(picker.onChildClick(picker.getExpandableListView(), null, 3, 0, 0));
		assertEquals(app.getString(R.string.dlg_come_back_later_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(picker.isFinishing());
		// GPS > Altitude
		assertTrue(picker.onChildClick(picker.getExpandableListView(), null, 4, 2, 0));
		assertTrue(picker.isFinishing());
		// Robolectric does not pass the result back by itself, so the test hands the dashboard the
		// intent the picker set.
		shadowOf(dashboard).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		ride(4);
		assertEquals("Altitude (m)", drawnTexts(dashboard.findViewById(R.id.tbts_ValueWithUnitView3)).get(0));
		// Closing and reopening shows the choice was stored, not just held by the closed screen.
		close(dashboard);
		Activity again = fromMenu(R.id.mainmenu_twobigtwosmall);
		assertEquals("Altitude (m)", drawnTexts(again.findViewById(R.id.tbts_ValueWithUnitView3)).get(0));
	}

	private static void tap(MapView map, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Sends only a down event at (x, y); the assertions after each tap rely on that being
		// enough.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void mapFollowsTheRiderAndDrawsTheTrack() throws Exception {
		// Satellite mode is set in the preferences before the map opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_satellite", true).commit();
		Activity screen = fromMenu(R.id.mainmenu_mapwithtwovalues);
		assertTrue(screen instanceof MapWithTwoValuesActivity);
		MapView map = (MapView) screen.findViewById(R.id.mapview_in_mapwithtwovalues);
		assertTrue(map.isSatellite());
		assertFalse(map.isTraffic());
		// a segment is drawn where the rider turns: north, then east
		ride(12);
		// Then four fixes go east. 0.00016 degrees of longitude at 51.5 north is about 17.79 m x
		// cos 51.5, near 11.08 m, so the speed stays near 40 km/h while the heading turns.
		ride(4, 1, 0, 0.00016);
		long segments = map.getOverlays().stream().filter(o -> o instanceof TrackLineOverlay).count();
		assertTrue(segments > 0);
		// Draws the map once before the taps; the returned texts are not used.
		drawnTexts(map);
		// the view icon, top left: follow the rider, turned by the heading
		tap(map, 5, 5);
		assertTrue(ValueViewUpdater.followHeadingFlag.get());
		assertCentredOnRider(map);
		RotatingLinearLayout turning = (RotatingLinearLayout) map.getParent();
		// The layout turns in its own time, so the test polls for the tilt up to 40 x 50 ms, about
		// 2 s.
		for (int i = 0; i < 40 && !turning.isTilted(); i++) {
			Thread.sleep(50);
		}
		assertTrue(turning.isTilted());
		ride(3);
		assertCentredOnRider(map);
		// a touch elsewhere ends following; so does the next one for unturned following
		tap(map, 100, 100);
		assertFalse(ValueViewUpdater.followHeadingFlag.get());
		tap(map, 100, 100);
		assertFalse(ValueViewUpdater.followLocationFlag.get());
		// the location icon, top right: follow the rider unturned
		drawnTexts(map);
		tap(map, map.getWidth() - 5, 5);
		assertTrue(ValueViewUpdater.followLocationFlag.get());
		ride(3);
		assertCentredOnRider(map);
		// Following without heading turns the layout back upright, which is again waited for up to
		// about 2 s.
		for (int i = 0; i < 40 && turning.isTilted(); i++) {
			Thread.sleep(50);
		}
		assertFalse(turning.isTilted());
	}

	/** Where the rider's last fix stands on the map, against the middle of the view. */
	private void assertCentredOnRider(MapView map) {
		// The last fix is turned into microdegrees, as GeoPoint takes them: 51.5013 becomes
		// 51501300, with the cast dropping any remaining fraction.
		android.graphics.Point p = map.getProjection().toPixels(new GeoPoint(
				(int) (gps().getCurrentLocation().getLatitude() * 1E6), (int) (gps().getCurrentLocation().getLongitude() * 1E6)), null);
		// The rider must be within 1 pixel of the view's middle in both directions.
		assertEquals(map.getWidth() / 2, p.x, 1);
		assertEquals(map.getHeight() / 2, p.y, 1);
	}
}
