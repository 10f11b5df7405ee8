/*
 * Tests publishing against a local TripSyncServer. Each test starts one on a free port and points
 * the static SyncService.baseUrl at it, so all sync traffic goes there. Publishing is driven from
 * the Published toggle, the share button, the save dialog's share box and direct TripStorage
 * edits. A sync runs only when runStartedServices runs the services those actions started. Results
 * compare the server's per-user map of trip id to stamp with the local publish states and the
 * stored user and key pair.
 */
package uk.co.zenmezo.ac.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import tripsync.TripSyncServer;
import uk.co.zenmezo.ac.AppTest;
import uk.co.zenmezo.ac.R;

public class SyncTest extends AppTest {
	private TripSyncServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server pick a free port, which url() reports.
		server = new TripSyncServer(0);
		SyncService.baseUrl = server.url();
	}

	@After
	public void stopServer() {
		server.stop();
	}
	private Activity details(long id) {
		return openTrip(fromMenu(R.id.mainmenu_tripslog), id);
	}

	/** Switches Published, leaves the screen and lets the sync it starts run. */
	private void togglePublished(long id) {
		Activity details = details(id);
		((ToggleButton) details.findViewById(R.id.tripdetail_published_tgl)).toggle();
		// Closing saves the toggle and starts a sync, which runStartedServices then runs.
		close(details);
		runStartedServices();
	}

	/** Runs a sync with the trip storage held open, as the screens that start one hold it. */
	private void sync() {
		TripStorage held = TripStorage.getInstance(app);
		app.startService(new Intent(app, SyncService.class));
		runStartedServices();
		held.release();
	}

	private String[] identity() {
		TripStorage storage = TripStorage.getInstance(app);
		String[] identity = storage.getIdentity();
		storage.release();
		return identity;
	}

	private Map<Integer, Long> localStamps() {
		TripStorage storage = TripStorage.getInstance(app);
		// Copied into a TreeMap ordered by trip id before the storage is released.
		Map<Integer, Long> stamps = new TreeMap<>(storage.getPublishStates());
		storage.release();
		return stamps;
	}

	@Test
	public void publishingTwoTripsThenUnpublishingOneLeavesTheOther() {
		long a = storeTrip("Trip A", "first", 2);
		long b = storeTrip("Trip B", "second", 2);
		togglePublished(a);
		// The first publish created the account, whose user name has eight characters.
		String user = identity()[0];
		assertEquals(8, user.length());
		togglePublished(b);
		assertEquals(2, server.tripsOf(user).size());
		togglePublished(a);
		Map<Integer, Long> held = server.tripsOf(user);
		assertEquals(1, held.size());
		// The server's stamp for the remaining trip equals the local publish state.
		assertEquals(localStamps().get((int) b), held.get((int) b));
		assertTrue(server.trip(user, (int) b).contains("<name>Trip B</name>"));
		// editing the published trip's comment uploads it again
		Activity details = details(b);
		((EditText) details.findViewById(R.id.tripdetail_comment)).setText("edited");
		close(details);
		runStartedServices();
		assertTrue(server.trip(user, (int) b).contains("<description>edited</description>"));
		// A re-upload gives the trip a new stamp on the server.
		assertNotEquals(held.get((int) b), server.tripsOf(user).get((int) b));
	}

	@Test
	public void syncUploadsSkipsAndDeletesByTheStamps() {
		long kept = storeTrip("Kept", "", 2);
		long changed = storeTrip("Changed", "", 2);
		long deleted = storeTrip("Deleted", "", 2);
		long unpublished = storeTrip("Unpublished", "", 2);
		TripStorage storage = TripStorage.getInstance(app);
		for (long id : new long[] { kept, changed, deleted, unpublished }) {
			// Publish state -1 marks a trip for upload, so the sync below uploads all four.
			storage.updatePublish(id, -1);
		}
		storage.release();
		sync();
		String user = identity()[0];
		Map<Integer, Long> before = server.tripsOf(user);
		assertEquals(4, before.size());
		storage = TripStorage.getInstance(app);
		// Second round: one trip is marked again, one deleted and one set to 0. The sync must
		// re-upload, delete and unpublish these and leave Kept's stamp alone, keeping two trips.
		storage.updatePublish(changed, -1);
		storage.deleteTrip(deleted);
		storage.updatePublish(unpublished, 0);
		storage.release();
		sync();
		Map<Integer, Long> after = server.tripsOf(user);
		assertEquals(2, after.size());
		assertEquals(before.get((int) kept), after.get((int) kept));
		assertNotEquals(before.get((int) changed), after.get((int) changed));
		// After upload, the local state holds the stamp the server gave.
		assertEquals(after.get((int) changed), localStamps().get((int) changed));
	}

	@Test
	public void aStoredAccountTheServerLacksIsRegisteredAgain() {
		long trip = storeTrip("Trip", "", 2);
		TripStorage storage = TripStorage.getInstance(app);
		storage.saveIdentity("abcdefgh", "12345678");
		storage.updatePublish(trip, -1);
		storage.release();
		// The server does not know this stored account, so the sync registers it again under the
		// same user and uploads the trip.
		sync();
		assertEquals("abcdefgh", identity()[0]);
		assertEquals(1, server.tripsOf("abcdefgh").size());
		// a key the server refuses uploads nothing
		storage = TripStorage.getInstance(app);
		storage.saveIdentity("abcdefgh", "wrongkey");
		storage.updatePublish(trip, -1);
		storage.release();
		sync();
		// With a refused key nothing is uploaded, and the trip stays marked -1.
		assertEquals(-1L, (long) localStamps().get((int) trip));
	}

	@Test
	public void shareOffersTheTripLinkOnceTheAccountIsThere() {
		long trip = storeTrip("Shared", "", 2);
		Activity details = details(trip);
		details.findViewById(R.id.tripdetail_share_button).performClick();
		// With no account yet, the first click only shows a toast and starts a sync, which uploads
		// the trip.
		assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
		runStartedServices();
		String user = identity()[0];
		assertNotNull(server.trip(user, (int) trip));
		details.findViewById(R.id.tripdetail_share_button).performClick();
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject carries the trip distance, the 1234 m stored by storeTrip shown as 1.2 km;
		// the text ends with the trip's page under the user.
		assertEquals("My bike trip: 1.2 km", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/trip/" + user + "/" + trip + ".html"));
	}

	@Test
	public void theSaveDialogsShareBoxPublishesTheNewTrip() {
		sync();
		Activity dashboard = fromMenu(R.id.mainmenu_twobigtwosmall);
		shadowOf(dashboard).clickMenuItem(R.id.menu_start_recording);
		runStartedServices();
		ride(4);
		shadowOf(dashboard).clickMenuItem(R.id.menu_save_recording);
		android.app.AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) save.findViewById(R.id.textinput_share_checkbox)).setChecked(true);
		// With the share box ticked, saving opens a share chooser and queues a sync that uploads
		// the new trip.
		press(save, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(dashboard).getNextStartedActivity().getAction());
		runStartedServices();
		assertEquals(1, server.tripsOf(identity()[0]).size());
	}

	@Test
	public void managementShowsAndResetsTheCredentials() {
		Activity management = fromMenu(R.id.mainmenu_management);
		management.findViewById(R.id.management_credentials).performClick();
		assertEquals("Not yet initialised", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		TripStorage storage = TripStorage.getInstance(app);
		storage.saveIdentity("user1234", "key56789");
		storage.release();
		management.findViewById(R.id.management_credentials).performClick();
		assertEquals("User: user1234\nKey: key56789", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		management.findViewById(R.id.management_reset).performClick();
		assertEquals("The Credentials has been reset", ShadowToast.getTextOfLatestToast());
		// Reset leaves no identity stored.
		assertEquals(null, identity());
	}

	@Test
	public void authIsTheSha256OfUserKeyPathUserKeyAndKeysAreEightBase32Digits() throws Exception {
		Method auth = SyncService.class.getDeclaredMethod("computeAuthHash", String.class, String.class, String.class);
		auth.setAccessible(true);
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		// The digest input is user, key, path, user, key run together: u, key, /trip/u, u, key
		// gives ukey/trip/uukey, hashed to 64 zero-padded lowercase hex digits.
		String expected = String.format("%064x", new BigInteger(1, d.digest("ukey/trip/uukey".getBytes())));
		assertEquals(expected, auth.invoke(null, "u", "key", "/trip/u"));
		Method key = SyncService.class.getDeclaredMethod("generateKey");
		key.setAccessible(true);
		// Both methods are private static, hence setAccessible and invoke with null; each of 20
		// keys must be eight characters from the 32 symbols 0-9 and a-v.
		for (int i = 0; i < 20; i++) {
			assertTrue(((String) key.invoke(null)).matches("[0-9a-v]{8}"));
		}
	}
}
