/*
 * Background service that listens to GPS fixes, turns them into live trip statistics and, while
 * recording, stores selected points through TripStorage. Each fix goes first through
 * acceptLocation, which keeps a window of up to four accurate GPS fixes. It then goes through
 * updateStatistics, which derives speed, moving state, distance and heading from that window and
 * calls CalorieCalculator in order: time, metrics, sun times. onLocationChanged then decides
 * whether the fix is worth storing. The static instance set in the constructor lets other classes
 * reach the service, its TripState and its recording and suspended flags.
 */
package uk.co.zenmezo.ac.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import uk.co.zenmezo.ac.MainMenuActivity;
import uk.co.zenmezo.ac.R;

public class GPSService extends Service implements LocationListener
{
  private static final int NOTIFICATION_ID = 23487661;
  /**
   * Set by the constructor, so getInstance returns null until the service has been created.
   */
  private static GPSService me = null;
  private LocationManager lm;
  private NotificationManager nm;
  private boolean running = false;
  /**
   * Starts at MIN_VALUE so that the first status report always counts as a change.
   */
  int lastStatus = Integer.MIN_VALUE;
  // minimum time in milliseconds between location updates
  private long minTime = 1000;   // one second
  private float minDistance = 0; // meters
  //current location
  private Location current;
  private Location previousLocation; // last point stored in the trip
  //past locations
  private ConcurrentLinkedQueue recentLocations;
  //trip statistics
  private TripState tripStats;
  //trip info (for updating database)
  private TripStorage tripStorage;
  //UI state
  private boolean recording = false;
  /**
   * When true while recording, fixes still update statistics but no points are stored.
   */
  private boolean suspended = false;
  /**
   * Time of the last statistics tick; the gap from it to now is the time added to the trip.
   */
  Date lastUpdateTime = null;

  public GPSService()
  {
    super();
    me = this;
  }

  /**
   * Shows the dialog only when the GPS provider is disabled. It cannot be cancelled, and its OK
   * button opens the location settings through LocationSettingsListener.
   */
  public static void promptEnableGps(Context context)
  {
    LocationManager locMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
    {
      // notify user
      AlertDialog.Builder dialog = new AlertDialog.Builder(context);
      dialog.setTitle(R.string.dlg_pls_enable_gps_title)
        .setMessage(R.string.dlg_pls_enable_gps_message)
        .setCancelable(false)
        .setPositiveButton(R.string.dlg_Ok, new LocationSettingsListener(context));
      AlertDialog alert = dialog.create();
      alert.show();
    }
  }

  /**
   * Ignores null and non-GPS fixes. A fix with worse than 50 m accuracy empties the window instead
   * of joining it, so speed stays at zero until four good fixes arrive again, while current keeps
   * the last good fix.
   */
  private void acceptLocation(Location location)
  {
    if (location != null)
    {
      if (LocationManager.GPS_PROVIDER.equals(location.getProvider()))
      {
        if (location.hasAccuracy() && location.getAccuracy() > 50)
        {
          recentLocations.clear();
        } else {
          current = location;
          recentLocations.add(location);
          // keep only the last 4 locations
          while (recentLocations.size() > 4)
            recentLocations.poll();
        }
      }
    }
  }

  static public GPSService getInstance()
  {
    return me;
  }

  private synchronized void updateStatistics()
  {
    // lastInterval defaults to one second, the requested update interval, and is used whenever no
    // earlier tick time exists.
    if (current != null)
    {
      // update statistics
      long lastInterval = 1000;
      tripStats.accuracy = current.hasAccuracy() ? current.getAccuracy() : 0;
      tripStats.location = current;
      Object[] locs = recentLocations.toArray();
      // With fewer than four fixes there is no speed estimate, so the tick counts as stopped time.
      // This branch advances lastUpdateTime only when it is already set.
      if (locs.length < 4)
      {
        tripStats.instantKmh = 0;
        tripStats.moving = false;
        if (lastUpdateTime != null)
        {
          Date now = new Date();
          lastInterval = now.getTime() - lastUpdateTime.getTime();
          lastUpdateTime = now;
        }
        CalorieCalculator.accumulateTime(tripStats, lastInterval);
      } else {
        float dist = 0.0f;
        float curSpeed = 0.0f;
        float bearing = 0.0f;
        double north = 0.0, east = 0.0;
        // Averages over the three steps between four fixes: the step distance, the step speed
        // (metres over milliseconds times 3600 gives km/h) and a unit vector for each bearing.
        // Bearings arrive as -180..180 and are shifted into 0..360.
        for (int i=0; i<locs.length-1; ++i)
        {
          Location loc1 = (Location)locs[i];
          Location loc2 = (Location)locs[i+1];
          float d = loc1.distanceTo(loc2);
          float t = loc2.getTime() - loc1.getTime();
          float b = loc1.bearingTo(loc2);
          if (b < 0.0f)
            b += 360.0f;
          dist += d;
          curSpeed += (3600 * d) / t;
          north += Math.cos(Math.toRadians(b));
          east += Math.sin(Math.toRadians(b));
        }
        dist = dist / (float)(locs.length - 1);
        curSpeed = curSpeed / (float)(locs.length - 1);
        tripStats.instantKmh = curSpeed;
        // Moving needs an average speed above 3 km/h and an average step longer than 5% of the
        // reported accuracy; with 20 m accuracy a step must exceed 1 m. When stopped, speed reads
        // 0 and no distance or heading is added.
        tripStats.moving = tripStats.instantKmh > 3.0f;
        tripStats.moving &= dist > (0.05f * tripStats.accuracy);
        if (!tripStats.moving)
          tripStats.instantKmh = 0.0f;
        if (tripStats.moving)
        {
          // Each fix adds the window's average step, one step per fix, not the full length of the
          // window.
          tripStats.tripDistance += dist;
          // the mean direction of the steps, so that bearings either side of north average to north
          bearing = (float)Math.toDegrees(Math.atan2(east, north));
          // atan2 yields -180..180; adding 360 and taking the remainder maps it into 0..360, so
          // -90 becomes 270.
          tripStats.heading = (bearing + 360.0f) % 360.0f;
        }
        if (lastUpdateTime != null)
        {
          Date now = new Date();
          lastInterval = now.getTime() - lastUpdateTime.getTime();
          lastUpdateTime = now;
        } else {
          // The first moving tick starts the clock and is counted with the one-second default.
          lastUpdateTime = new Date();
        }
        // Time must be added before updateMetrics, which divides by tripTime and movingTime.
        CalorieCalculator.accumulateTime(tripStats, lastInterval);
        CalorieCalculator.updateMetrics(tripStats);
        CalorieCalculator.updateSunTimes(tripStats);
      }
      if (lastUpdateTime != null)
      {
        Calendar c = Calendar.getInstance();
        // Epoch millis shifted by the zone offset at that instant, which is local wall-clock time
        // expressed in millis.
        long timezoneOffset = c.getTimeZone().getOffset(lastUpdateTime.getTime());
        c.setTime(lastUpdateTime);
        tripStats.currentTime = lastUpdateTime.getTime() + timezoneOffset;
      }
    }
  }

  /**
   * Started only, not bound; binding clients get null.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    Log.d("GPSService", "started");
    tripStorage = TripStorage.getInstance(getApplicationContext());
    // A trip left in storage resumes recording, but suspended, so no points are stored until
    // setRecording or setSuspended clears the flag.
    if (!tripStorage.isCurrentTripEmpty())
    {
      recording = true;
      suspended = true;
    }
    tripStats = new TripState();
    recentLocations = new ConcurrentLinkedQueue();
    acceptLocation(current);
    // Fixes arrive on this service's LocationListener methods until onDestroy removes the updates.
    lm.requestLocationUpdates (LocationManager.GPS_PROVIDER, minTime, minDistance, this);
    // show notification
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainMenuActivity.class), 0);
    // Ongoing, non-clearable notification whose tap opens MainMenuActivity; onDestroy cancels it.
    Notification n = new Notification();
    n.icon = R.drawable.ic_bicycle;
    n.flags = Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
    n.setLatestEventInfo(this, getResources().getString(R.string.notif_title),
        getResources().getString(R.string.notif_desc), contentIntent);
    nm.notify(NOTIFICATION_ID, n);
    running = true;
  }

  /**
   * Stops recording, stores the trip through insertTrip with the name and notes, then zeroes the
   * live statistics, and returns the id from insertTrip.
   */
  public final long resetStatistics(String name, String notes)
  {
    setRecording(false);
    long tripId = tripStorage.insertTrip(name, notes);
    resetStatistics();
    return tripId;
  }

  /**
   * Zeroes the counters and restarts tripStart. Sunrise, sunset, accuracy and location are left as
   * they are, so sun times are not recomputed for the new trip.
   */
  public final void resetStatistics()
  {
    recentLocations.clear();
    tripStats.instantKmh = 0.0f;
    tripStats.avgKmh = 0.0f;
    tripStats.movingKmh = 0.0f;
    tripStats.maxKmh = 0.0f;
    tripStats.moving = false;
    tripStats.tripDistance = 0.0f;
    tripStats.tripStart = (new Date()).getTime();
    tripStats.tripTime = 0;
    tripStats.movingTime = 0;
    tripStats.stoppedTime = 0;
    tripStats.heartRate = 0;
    tripStats.calories = 0.0f;
    tripStats.mets = 0.0f;
    tripStats.heading = 0.0f;
    tripStats.minAltitude = 0.0f;
    tripStats.maxAltitude = 0.0f;
  }

  /**
   * Any change to recording also clears suspended.
   */
  public final void setRecording(boolean recording)
  {
    this.recording = recording;
    this.suspended = false;
  }

  public final void setSuspended(boolean suspended)
  {
    this.suspended = suspended;
  }

  public final boolean isRunning()
  {
    return running;
  }
  
  public final Location getCurrentLocation()
  {
    return current;
  }

  public final TripState getTripStats()
  {
    return tripStats;
  }

  public final boolean isRecording()
  {
    return recording;
  }

  public final boolean isSuspended()
  {
    return suspended;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Log.d("GPSService", "stopped");
    tripStorage.release();
    lm.removeUpdates(this);
    nm.cancel(NOTIFICATION_ID);
    running = false;
    nm = null;
    lm = null;
  }

  @Override
  public void onLocationChanged(Location location)
  {
    acceptLocation(location);
    updateStatistics();
    // Statistics update on every fix. Storing happens only while recording, not suspended, and
    // with a good fix available.
    if (recording && !suspended && current != null)
    {
      // only store a point when enough time or distance passed since the last one
      boolean interesting = false;
      // A point is stored if more than 10 s or more than 20 m have passed since the last stored
      // point, and the first point is always stored. Other fixes return early, so the trip summary
      // changes only with stored points.
      if (previousLocation != null)
      {
        if (current.getTime() - previousLocation.getTime() > 10 * 1000)
          interesting = true;
        else
          if (current.distanceTo(previousLocation) > 20)
            interesting = true;
      } else
        interesting = true;
      if (interesting)
        previousLocation = current;
      else
        return;
      tripStorage.insertPoint(new Date(), current, tripStats);
      tripStorage.updateTripSummary(tripStats);
    }
  }

  @Override
  public void onProviderDisabled(String provider)
  {
  }

  @Override
  public void onProviderEnabled(String provider)
  {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {
    String statusText = null;
    if(status == LocationProvider.AVAILABLE)
      statusText = getResources().getString(R.string.Location_available);
    if(status == LocationProvider.TEMPORARILY_UNAVAILABLE)
      statusText = getResources().getString(R.string.Location_temp_unavailable);
    if(status == LocationProvider.OUT_OF_SERVICE)    
      statusText = getResources().getString(R.string.Location_out_of_service);
    // Any status change empties the fix window, so speed restarts from four fresh fixes. Repeated
    // reports of the same status do nothing.
    if (status != lastStatus)
    {
      recentLocations.clear();
      Toast.makeText(getBaseContext(), statusText, Toast.LENGTH_SHORT).show();
    }
    lastStatus = status;
  }
}
