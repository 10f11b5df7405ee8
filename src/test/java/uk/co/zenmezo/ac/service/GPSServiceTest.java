/*
 * Builds a GPSService with Robolectric and pushes fixes into onLocationChanged. Results are read
 * from getTripStats and from the points stored under trip 0. The lat and time fields carry on
 * between feed calls, so later fixes continue the same road north. JUnit makes a new instance per
 * test, so each test starts again at 51.5.
 */
package uk.co.zenmezo.ac.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.zenmezo.ac.AppTest;

public class GPSServiceTest extends AppTest {
	private GPSService service;

	@Before
	public void create() {
		service = Robolectric.buildService(GPSService.class).create().get();
	}

	private double lat = 51.5;
	private long time = 1000000L;

	/** Feeds fixes along a road north, each step degrees and seconds after the last. */
	private void feed(int count, double step, int seconds, float accuracy) {
		for (int i = 0; i < count; i++) {
			lat += step;
			time += seconds * 1000L;
			Location f = fix(lat, -0.1, time);
			f.setAccuracy(accuracy);
			service.onLocationChanged(f);
		}
	}

	private int storedPoints() {
		TripStorage storage = TripStorage.getInstance(app);
		Cursor c = storage.queryPoints(0);
		int count = c.getCount();
		c.close();
		storage.release();
		return count;
	}

	@Test
	public void speedNeedsFourFixesAndMovingNeedsOverThreeKmh() {
		feed(3, 0.0001, 1, 5);
		assertEquals(0f, service.getTripStats().instantKmh, 0f);
		assertFalse(service.getTripStats().moving);
		// the stopped seconds before the fourth fix count in the trip time too
		assertEquals(3000, service.getTripStats().stoppedTime);
		assertEquals(3000, service.getTripStats().tripTime);
		// 0.0001 degrees of latitude is about 11.1 m, so one such step a second is about 40 km/h.
		feed(4, 0.0001, 1, 5);
		assertTrue(service.getTripStats().moving);
		assertEquals(40.0, service.getTripStats().instantKmh, 1.0);
		// 0.000005 degrees a second is 2 km/h
		feed(3, 0.000005, 1, 5);
		float distance = service.getTripStats().tripDistance;
		feed(2, 0.000005, 1, 5);
		assertFalse(service.getTripStats().moving);
		assertEquals(0f, service.getTripStats().instantKmh, 0f);
		// Once below the moving threshold, the last two fixes add no distance.
		assertEquals(distance, service.getTripStats().tripDistance, 0f);
	}

	@Test
	public void anInaccurateFixStartsTheSpeedOver() {
		feed(4, 0.0001, 1, 5);
		assertTrue(service.getTripStats().moving);
		// An 80 m accuracy fix starts over, so the three good fixes after it are one short of the
		// four that speed needs.
		feed(1, 0.0001, 1, 80);
		feed(3, 0.0001, 1, 5);
		assertFalse(service.getTripStats().moving);
	}

	@Test
	public void headingAveragesTheBearingsEitherSideOfNorth() {
		for (int i = 0; i < 4; i++) {
			time += 1000L;
			lat += 0.0001;
			// Alternating longitude puts successive bearings about 4 degrees either side of north;
			// a plain mean of 356 and 4 would give 180.
			service.onLocationChanged(fix(lat, i % 2 == 0 ? -0.1 : -0.10001, time));
		}
		float heading = service.getTripStats().heading;
		assertEquals(0f, Math.min(heading, 360f - heading), 5f);
	}

	@Test
	public void recordingStoresAPointEveryTwentyMetresOrTenSeconds() {
		// a recording whose first fix is too inaccurate to use stores nothing yet
		service.setRecording(true);
		feed(1, 0.0001, 1, 80);
		assertEquals(0, storedPoints());
		service.setRecording(false);
		// Fixes that arrive while not recording store nothing.
		feed(3, 0.0001, 1, 5);
		assertEquals(0, storedPoints());
		service.setRecording(true);
		// 11 m and a second apart: the first, then every other one
		feed(5, 0.0001, 1, 5);
		assertEquals(3, storedPoints());
		// Only about 1 m further but 15 s later, so the time rule stores it.
		feed(1, 0.00001, 15, 5);
		assertEquals(4, storedPoints());
		service.setSuspended(true);
		// While suspended, even 111 m and 30 s steps store nothing.
		feed(5, 0.001, 30, 5);
		assertEquals(4, storedPoints());
	}
}
