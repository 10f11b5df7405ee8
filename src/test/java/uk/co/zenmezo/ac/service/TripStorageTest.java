/*
 * Checks TripStorage's schema upgrade and insertTrip. The first test writes a version-1 database
 * by hand under the name TRIPSTORAGE and closes it, and TripStorage.getInstance then upgrades it.
 * The old row must keep its values, gain PUBLISH and MAX_KMH as 0 and accept updatePublish, and
 * the VERSION row must end at 3.
 */
package uk.co.zenmezo.ac.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import uk.co.zenmezo.ac.AppTest;

public class TripStorageTest extends AppTest {

	@Test
	public void aVersionOneDatabaseIsUpgradedKeepingItsTrips() {
		SQLiteDatabase old = app.openOrCreateDatabase("TRIPSTORAGE", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE TRIP (TRIP_ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, COMMENT TEXT)");
		old.execSQL("CREATE TABLE VERSION (VERSION INTEGER)");
		old.execSQL("INSERT INTO VERSION VALUES (?)", new Object[] { 1 });
		old.execSQL("INSERT INTO TRIP (TRIP_ID, NAME, COMMENT) VALUES (?, ?, ?)", new Object[] { 5, "Old ride", "kept" });
		// Closed first; TripStorage then opens the same file.
		old.close();
		TripStorage storage = TripStorage.getInstance(app);
		Cursor trip = storage.queryTrip(5);
		trip.moveToFirst();
		assertEquals("Old ride", TripStorage.readString(trip, "NAME"));
		assertEquals(0L, TripStorage.readLong(trip, "PUBLISH"));
		assertEquals(0f, TripStorage.readFloat(trip, "MAX_KMH"), 0f);
		trip.close();
		storage.updatePublish(5, 7);
		assertEquals(7L, storage.getPublishStates().get(5));
		storage.release();
		// Reopened directly after release to read the VERSION table the upgrade rewrote.
		SQLiteDatabase upgraded = app.openOrCreateDatabase("TRIPSTORAGE", Context.MODE_PRIVATE, null);
		Cursor version = upgraded.rawQuery("SELECT VERSION FROM VERSION", null);
		version.moveToFirst();
		assertEquals(3, version.getInt(0));
		version.close();
		upgraded.close();
	}

	@Test
	public void insertTripTakesTheCurrentSummaryAndPoints() {
		// The saved trip must hold storeTrip's 1234 m, 3000000 ms and three points, and the
		// current trip must be left empty.
		long id = storeTrip("Saved", "with points", 3);
		TripStorage storage = TripStorage.getInstance(app);
		Cursor trip = storage.queryTrip(id);
		trip.moveToFirst();
		assertEquals("with points", TripStorage.readString(trip, "COMMENT"));
		assertEquals(1234f, TripStorage.readFloat(trip, "TRIP_DISTANCE"), 0f);
		assertEquals(3000000L, TripStorage.readLong(trip, "MOVING_TIME"));
		trip.close();
		Cursor points = storage.queryPoints(id);
		assertEquals(3, points.getCount());
		points.close();
		assertEquals(true, storage.isCurrentTripEmpty());
		storage.release();
	}
}
