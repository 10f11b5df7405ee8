/*
 * Holds the current trip's figures in public fields that the recording code writes directly and
 * that are read back generically through Metric. Each getter covers only the metrics of its value
 * kind. It returns a sentinel for a null metric or one of another kind, so callers choose the
 * getter that matches Metric.getUnitType. TripStorage reads these fields when storing points and
 * the trip summary. Nothing synchronises access to the fields.
 */
package uk.co.zenmezo.ac.service;

import android.location.Location;

import java.util.Date;

public final class TripState {

    public long currentTime;
    /**
     * Milliseconds since the epoch at construction. getLong exposes it for TRIP_START.
     */
    public long tripStart = new Date().getTime();
    public long tripTime;
    public long stoppedTime;
    public long movingTime;
    public float maxKmh;
    public float avgKmh;
    public boolean moving;
    public float tripDistance;
    public float instantKmh;
    public float movingKmh;
    public long sunrise;
    public long sunset;
    public int heartRate;
    public float mets;
    public float calories;
    public float heading;
    public Location location;
    public float accuracy;
    public float maxAltitude;
    public float minAltitude;

    /**
     * Long.MIN_VALUE means "not a long metric". It is returned for null and for every metric
     * outside the seven time cases, so it can be told apart from a real zero duration.
     */
    public final long getLong(Metric metric) {
        long result = Long.MIN_VALUE;
        if (metric != null) {
            switch (metric) {
                case TRIP_TIME:
                    result = tripTime;
                    break;
                case MOVING_TIME:
                    result = movingTime;
                    break;
                case STOPPED_TIME:
                    result = stoppedTime;
                    break;
                case SUNRISE:
                    result = sunrise;
                    break;
                case SUNSET:
                    result = sunset;
                    break;
                case CURRENT_TIME:
                    result = currentTime;
                    break;
                case TRIP_START:
                    result = tripStart;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * NaN marks a metric with no float value here, including null. NaN never equals itself, so
     * test it with Float.isNaN rather than ==. For example, ALTITUDE with a location lacking
     * altitude and minAltitude 12.5 returns 12.5.
     */
    public final float getFloat(Metric metric) {
        float result = Float.NaN;
        if (metric != null) {
            switch (metric) {
                case ALTITUDE:
                    if (location != null && location.hasAltitude()) {
                        result = (float) location.getAltitude();
                    } else {
                        // without an altitude fix, falls back to the minimum altitude
                        result = minAltitude;
                    }
                    break;

                case TRIP_DISTANCE:
                    result = tripDistance;
                    break;
                case INSTANT_KMH:
                    result = instantKmh;
                    break;
                case MOVING_KMH:
                    result = movingKmh;
                    break;
                case AVG_KMH:
                    result = avgKmh;
                    break;
                case MAX_KMH:
                    result = maxKmh;
                    break;
                case HEADING:
                    result = heading;
                    break;
                case METS:
                    result = mets;
                    break;
                case CALORIES:
                    result = calories;
                    break;
                case ACCURACY:
                    result = accuracy;
                    break;
                case MAX_ALTITUDE:
                    result = maxAltitude;
                    break;
                // This case has no break but falls only into the empty default, so the result
                // keeps minAltitude.
                case MIN_ALTITUDE:
                    result = minAltitude;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * False is also the answer for null and for every metric except MOVING, so a false result
     * alone does not distinguish stopped from not-a-boolean-metric.
     */
    public final boolean getBoolean(Metric metric) {
        boolean result = false;
        if (metric != null) {
            switch (metric) {
                case MOVING:
                    result = moving;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Null comes back both for non-location metrics and when no location has been stored yet.
     */
    public final Location getLocation(Metric metric) {
        Location result = null;
        if (metric != null) {
            switch (metric) {
                case CURRENT_LOCATION:
                    result = location;
                    break;
                default:
                    break;
            }
        }
        return result;
    }
}
