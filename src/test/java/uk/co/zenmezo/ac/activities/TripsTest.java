/*
 * Drives the trip screens under Robolectric: the trips log opens from the main menu, a trip's
 * details open from the log, and the map opens from the details, each through AppTest helpers.
 * Tests store trips first. They then check what the screens show, what leaving a screen writes
 * back to TripStorage, and which dialogs, toasts and intents a button produces. Every
 * TripStorage.getInstance here is paired with release, and cursors taken from it are closed before
 * that.
 */
package uk.co.zenmezo.ac.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Environment;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.co.zenmezo.ac.AppTest;
import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.mixedgui.TrackLineOverlay;
import uk.co.zenmezo.ac.service.TripStorage;

public class TripsTest extends AppTest {
	private TripsLogActivity log() {
		return (TripsLogActivity) fromMenu(R.id.mainmenu_tripslog);
	}

	/**
	 * Casts to TripDetails, so it only suits ids that open that screen; id 0 opens the current
	 * trip.
	 */
	private TripDetails details(Activity log, long tripId) {
		return (TripDetails) openTrip(log, tripId);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void logListsTripsAndDetailsShowTheStoredFigures() {
		long id = storeTrip("Hill loop", "windy", 4);
		TripsLogActivity log = log();
		// One stored trip gives two rows and the stored one is row 1, so another row comes ahead
		// of it.
		assertEquals(2, log.getListAdapter().getCount());
		Cursor row = (Cursor) log.getListAdapter().getItem(1);
		assertEquals("Hill loop", row.getString(row.getColumnIndex("NAME")));
		assertEquals("windy", row.getString(row.getColumnIndex("COMMENT")));
		TripDetails details = details(log, id);
		assertEquals(id, details.tripId);
		assertEquals("Hill loop", text(details, R.id.tripdetail_name));
		// Times end in a space because formatTime appends an empty unit; 50:00 is the 3000000 ms
		// moving time that storeTrip records.
		assertEquals("50:00 ", text(details, R.id.tripdetail_moving_time));
		assertEquals("10:00 ", text(details, R.id.tripdetail_stopped_time));
		assertEquals("30 km/h", text(details, R.id.tripdetail_max_speed));
		assertEquals("20 km/h", text(details, R.id.tripdetail_average_speed));
		assertEquals("25 km/h", text(details, R.id.tripdetail_moving_speed));
		assertEquals("321 kcal", text(details, R.id.tripdetail_calories));
		assertEquals("7.5", text(details, R.id.tripdetail_mets));
		// File size is shown as the point count, here the 4 points stored above.
		assertEquals("4 points", text(details, R.id.tripdetail_filesize));
		assertEquals("03:00 ", text(details, R.id.tripdetail_duration));
		assertEquals("334 m", text(details, R.id.tripdetail_distance));
		assertEquals("40.0 m (100 m - 130 m)", text(details, R.id.tripdetail_ascension));
		assertEquals(View.VISIBLE, details.findViewById(R.id.tripdetail_published_row).getVisibility());
		((EditText) details.findViewById(R.id.tripdetail_name)).setText("Hill loop 2");
		// The edited name is written to storage when the screen closes, so a fresh TripStorage
		// read must see it.
		close(details);
		TripStorage storage = TripStorage.getInstance(app);
		Cursor trip = storage.queryTrip(id);
		trip.moveToFirst();
		assertEquals("Hill loop 2", TripStorage.readString(trip, "NAME"));
		trip.close();
		storage.release();
	}

	@Test
	public void currentTripCannotBeDeletedAndAnEmptyOneCloses() {
		long empty = storeTrip("Nothing", "", 0);
		TripStorage storage = TripStorage.getInstance(app);
		// One point makes the current trip non-empty, so it opens as a screen instead of the
		// empty-trip toast.
		storage.insertPoint(new java.util.Date(), fix(51.5, -0.1, 0), new uk.co.zenmezo.ac.service.TripState());
		storage.release();
		TripDetails current = details(log(), 0);
		assertFalse(current.findViewById(R.id.tripdetail_delete_button).isEnabled());
		assertEquals(View.GONE, current.findViewById(R.id.tripdetail_published_row).getVisibility());
		// A stored trip with no points finishes at once and says so in a toast.
		TripDetails none = details(log(), empty);
		assertTrue(none.isFinishing());
		assertEquals(app.getString(R.string.tripdetail_Empty_Trip), ShadowToast.getTextOfLatestToast());
		// a trip whose row is gone closes the same way, and leaving it saves nothing
		TripDetails gone = open(TripDetails.class, new Intent(app, TripDetails.class).putExtra("TRIP_ID", 999L));
		assertTrue(gone.isFinishing());
		close(gone);
	}

	@Test
	public void deleteAsksThenRemovesTheTrip() {
		long id = storeTrip("Gone", "", 3);
		TripsLogActivity log = log();
		// Kept so the end of the test can check that the list's old cursor was closed once the log
		// was shown again.
		Cursor listed = ((CursorAdapter) log.getListAdapter()).getCursor();
		TripDetails details = details(log, id);
		details.findViewById(R.id.tripdetail_delete_button).performClick();
		// Cancelling keeps the count at 2: the stored trip and the other row seen in the log.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, trips());
		details.findViewById(R.id.tripdetail_delete_button).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		assertEquals(1, trips());
		close(details);
		backTo(log);
		assertEquals(1, log.getListAdapter().getCount());
		assertTrue(listed.isClosed());
	}

	/**
	 * Index into the export chooser: 0 GPX, 1 CSV, 2 KML, and 3 the send choice that shows a
	 * come-back-later dialog.
	 */
	private void export(TripDetails details, int format) {
		details.findViewById(R.id.tripdetail_exportsend_button).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(format);
	}

	@Test
	public void exportWritesEachFormatIntoBicyComp() throws Exception {
		// This name becomes the file name Ride1-2-ParkLoop: the slash and colon turn into hyphens,
		// and the spaces and comma are dropped.
		long id = storeTrip("Ride 1/2: Park, Loop", "", 3);
		TripDetails details = details(log(), id);
		// Before external storage is mounted, the export stops at the no-storage dialog.
		export(details, 0);
		assertEquals(app.getString(R.string.dlg_no_storage_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "BicyComp");
		String[] labels = { "GPX", "CSV", "KML" };
		// The same stored point in each format: GPX as lon then lat attributes, CSV as quoted
		// fields, KML as bare lon,lat,altitude.
		String[] lines = { "<trkpt lon=\"-0.1\" lat=\"51.502\">", "\"-0.1\",\"51.502\",\"110.0\"", "-0.1,51.502,110.0" };
		for (int format = 0; format < 3; format++) {
			export(details, format);
			assertEquals(app.getString(R.string.dlg_trip_exported_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			String file = new String(Files.readAllBytes(new File(folder, "Ride1-2-ParkLoop." + labels[format]).toPath()), StandardCharsets.UTF_8);
			// The file text is the assertion message, so a failure shows what was written.
			assertTrue(file, file.contains(lines[format]));
		}
		export(details, 3);
		AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dlg_come_back_later_title), shadowOf(later).getTitle());
		// Agreeing starts an email send intent carrying the feedback address and subject from
		// resources.
		press(later, DialogInterface.BUTTON_POSITIVE);
		Intent email = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(app.getString(R.string.cfg_feedback_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(app.getString(R.string.cfg_feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void viewInMapDrawsTheTripCentredOnItsBounds() {
		long id = storeTrip("Map me", "", 5);
		TripDetails details = details(log(), id);
		details.findViewById(R.id.tripdetail_viewinmap_button).performClick();
		TripMap map = (TripMap) openNext(details);
		MapView view = (MapView) map.findViewById(R.id.mapview_in_tripmap);
		assertEquals(5, view.getOverlays().size());
		for (Overlay overlay : view.getOverlays()) {
			assertTrue(overlay instanceof TrackLineOverlay);
		}
		// GeoPoint takes microdegrees, so this is 51.502, -0.1, midway between the first and last
		// points; it must land within a pixel of the view centre.
		Point centre = view.getProjection().toPixels(new GeoPoint(51502000, -100000), null);
		assertEquals(view.getWidth() / 2, centre.x, 1);
		assertEquals(view.getHeight() / 2, centre.y, 1);
		Point first = view.getProjection().toPixels(new GeoPoint(51500000, -100000), null);
		Point last = view.getProjection().toPixels(new GeoPoint(51504000, -100000), null);
		// North is up, so the southern first point has the larger y; the track must span over a
		// quarter of the height, so the zoom fits the track.
		assertTrue(first.y <= view.getHeight() && last.y >= 0);
		assertTrue(first.y - last.y > view.getHeight() / 4);
	}
}
