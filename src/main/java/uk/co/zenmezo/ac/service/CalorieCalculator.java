/*
 * Derives trip figures from a TripState. accumulateTime adds each tick's elapsed time,
 * updateMetrics turns distance and time into speeds, METs, calories and altitude range, and
 * updateSunTimes fills in sunrise and sunset once. Only hourlyBmr is shared static state, and
 * loadProfile recomputes it from Settings.
 */
package uk.co.zenmezo.ac.service;

import android.content.Context;

import com.luckycatlabs.sunrisesunset.Zenith;
import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;

import java.util.Calendar;
import java.util.TimeZone;

import uk.co.zenmezo.ac.util.Settings;

public final class CalorieCalculator
{

  private static float weight = 60.0f; // kg
  private static float age = 0f; // years
  private static float hourlyBmr = 1000.0f / 12.0f;
  
  /**
   * Milliseconds since local midnight from hour and minute only, with seconds dropped: 06:30 gives
   * 390 minutes, so 23,400,000 ms.
   */
  private static long timeOfDayMillis(Calendar c)
  {
    long millisFromMidnight = 0;
    millisFromMidnight = c.get(Calendar.HOUR_OF_DAY) * 60;
    millisFromMidnight = (millisFromMidnight + c.get(Calendar.MINUTE)) * 60 * 1000;
    return millisFromMidnight;
  }
  
  /**
   * Recomputes hourlyBmr from the stored weight and age; with 60 kg and age 0 it gives (66 + 822 +
   * 850) / 24 ≈ 72.4 per hour.
   */
  public static void loadProfile(Context context)
  {
    weight = Settings.getWeight(context);
    age = Settings.getAge(context);
    // hourly basal metabolic rate from weight and age
    hourlyBmr = (66.0f + 13.7f * weight + 850.0f - 6.7f * age) / 24;
  }

  static void updateMetrics(TripState tripStats)
  {
    if (tripStats.moving)
      if (tripStats.maxKmh < tripStats.instantKmh)
        tripStats.maxKmh = tripStats.instantKmh;
    // Metres over milliseconds, times 3600, gives km/h: 5000 m in 1,200,000 ms gives 15. A zero
    // time gives 0 instead of dividing by zero.
    if (tripStats.tripTime == 0)
      tripStats.avgKmh = 0;
    else
      tripStats.avgKmh = (3600 * tripStats.tripDistance) / tripStats.tripTime;
    // Continuing that example, 15 km/h gives 6.5 METs, and a third of an hour at hourlyBmr 72.4
    // gives about 157 calories.
    if (tripStats.movingTime == 0)
      tripStats.movingKmh = 0;
    else
      tripStats.movingKmh = (3600 * tripStats.tripDistance) / tripStats.movingTime;
    // METs estimated from the moving average speed
    if (tripStats.movingKmh > 0.f)
      tripStats.mets = 2.0f + (tripStats.movingKmh * 0.30f);
    else
      tripStats.mets = 0.0f;
    // moving hours * METs * hourly basal rate
    tripStats.calories = ((float)tripStats.movingTime / (1000.0f * 3600.0f)) * (tripStats.mets * hourlyBmr);
    // A minAltitude of 0 doubles as unset, so the first altitude read always replaces it.
    if (tripStats.location.hasAltitude())
    {
      float alt = (float)tripStats.location.getAltitude();
      if (tripStats.minAltitude == 0.0f || alt < tripStats.minAltitude)
        tripStats.minAltitude = alt;
      if (alt > tripStats.maxAltitude)
        tripStats.maxAltitude = alt;
    }
  }
  
  public static void accumulateTime(TripState tripStats, long millis)
  {
    if (tripStats.moving)
      tripStats.movingTime += millis;
    else
      tripStats.stoppedTime += millis;
    tripStats.tripTime += millis; 
  }
  
  static void updateSunTimes(TripState tripStats)
  {
    // Runs only while both times are 0, so they are computed once, for today's date at the first
    // location seen.
    if (tripStats.sunrise == 0l && tripStats.sunset == 0l && tripStats.location != null)
    {
      Calendar c = Calendar.getInstance();
      com.luckycatlabs.sunrisesunset.dto.Location loc = new com.luckycatlabs.sunrisesunset.dto.Location(tripStats.location.getLatitude(), tripStats.location.getLongitude());
      SolarEventCalculator calculator =
        new SolarEventCalculator(loc, TimeZone.getDefault());
      tripStats.sunrise = timeOfDayMillis(calculator.computeSunriseCalendar(Zenith.OFFICIAL, c));
      tripStats.sunset = timeOfDayMillis(calculator.computeSunsetCalendar(Zenith.OFFICIAL, c));
    }
  }
}
