/*
 * Checks the static CalorieCalculator steps on a TripState. loadProfile reads weight and age from
 * the default preferences, and accumulateTime books elapsed milliseconds as moving or stopped time
 * according to state.moving. updateMetrics then derives speeds, METs, calories and the altitude
 * range.
 */
package uk.co.zenmezo.ac.service;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.preference.PreferenceManager;

import org.junit.Test;

import uk.co.zenmezo.ac.AppTest;

public class CalorieCalculatorTest extends AppTest {

	private static TripState ride(boolean moving, float kmh, float altitude) {
		TripState state = new TripState();
		state.moving = moving;
		state.instantKmh = kmh;
		state.location = new Location("gps");
		state.location.setAltitude(altitude);
		return state;
	}

	@Test
	public void speedsMetsAndCaloriesFollowTheRidersProfile() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weight", "70").putString("age", "40").commit();
		CalorieCalculator.loadProfile(app);
		TripState state = ride(true, 25, 120);
		// Half an hour moving and half an hour stopped: 10 km over the whole hour is 10 km/h
		// average, and over the moving half it is 20 km/h.
		CalorieCalculator.accumulateTime(state, 1800000);
		state.moving = false;
		CalorieCalculator.accumulateTime(state, 1800000);
		state.moving = true;
		state.tripDistance = 10000;
		CalorieCalculator.updateMetrics(state);
		assertEquals(25f, state.maxKmh, 0f);
		assertEquals(10f, state.avgKmh, 1e-4f);
		assertEquals(20f, state.movingKmh, 1e-4f);
		assertEquals(8f, state.mets, 1e-4f);
		// (66 + 959 + 850 - 268) / 24 is about 66.96 kcal an hour, so half an hour at 8 METs is
		// about 267.8 kcal.
		float hourlyBmr = (66f + 13.7f * 70 + 850f - 6.7f * 40) / 24;
		assertEquals(0.5f * 8f * hourlyBmr, state.calories, 0.01f);
		assertEquals(120f, state.minAltitude, 0f);
		assertEquals(120f, state.maxAltitude, 0f);
	}

	@Test
	public void stoppedRidingKeepsTheMaximumAndCountsAsStopped() {
		TripState state = ride(false, 50, 90);
		state.minAltitude = 100;
		state.maxAltitude = 140;
		CalorieCalculator.accumulateTime(state, 1000);
		CalorieCalculator.updateMetrics(state);
		// A stopped rider's 50 km/h does not raise the maximum, and METs stay 0.
		assertEquals(0f, state.maxKmh, 0f);
		assertEquals(1000, state.stoppedTime);
		assertEquals(0, state.movingTime);
		assertEquals(0f, state.mets, 0f);
		assertEquals(90f, state.minAltitude, 0f);
		assertEquals(140f, state.maxAltitude, 0f);
	}
}
