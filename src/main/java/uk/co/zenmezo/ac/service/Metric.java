/*
 * Lists the measurements a trip can report, and gives each one the gauge type that decides how its
 * value is formatted and a string resource for its label. TripState reads values by Metric through
 * typed getters. Time metrics go through getLong, speed and distance through getFloat, MOVING
 * through getBoolean and CURRENT_LOCATION through getLocation, broadly matching the GaugeType
 * grouping here. Both switches below are exhaustive by hand, so a new constant needs a case in
 * each.
 */
package uk.co.zenmezo.ac.service;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.units.GaugeType;

public enum Metric {
    INSTANT_KMH,
    AVG_KMH,
    MOVING_KMH,
    MAX_KMH,
    MOVING,
    TRIP_DISTANCE,
    TRIP_START,
    TRIP_TIME,
    MOVING_TIME,
    STOPPED_TIME,
    SUNRISE,
    SUNSET,
    HEART_RATE,
    CALORIES,
    METS,
    ACCURACY,
    CURRENT_LOCATION,
    ALTITUDE,
    MAX_ALTITUDE,
    MIN_ALTITUDE,
    HEADING,
    CURRENT_TIME,;

    /**
     * Groups metrics by the kind of value they show. TRIP_START is in no case, so it drops out of
     * the switch to UNKNOWN. Any constant added without a case here would do the same.
     */
    public final GaugeType getUnitType() {
        switch (this) {
            case INSTANT_KMH:
            case MAX_KMH:
            case AVG_KMH:
            case MOVING_KMH:
                return GaugeType.SPEED;
            case HEADING:
                return GaugeType.ANGLE;
            case HEART_RATE:
                return GaugeType.BEATS_PER_MINUTE;
            case METS:
                return GaugeType.FACTOR;
            case CALORIES:
                return GaugeType.CALORIES;
            case TRIP_TIME:
            case MOVING_TIME:
            case STOPPED_TIME:
            case SUNSET:
            case SUNRISE:
            case CURRENT_TIME:
                return GaugeType.TIME;
            case TRIP_DISTANCE:
            case MAX_ALTITUDE:
            case ALTITUDE:
            case MIN_ALTITUDE:
            case ACCURACY:
                return GaugeType.DISTANCE;
            case MOVING:
                return GaugeType.BOOLEAN;
            case CURRENT_LOCATION:
                return GaugeType.LOCATION;
        }
        return GaugeType.UNKNOWN;
    }

    /**
     * Several metrics share a label, so the label alone does not identify a metric. TRIP_TIME and
     * CURRENT_TIME both give Time, and the three MOVING metrics all give Moving. TRIP_START
     * reaches default and gets Undefined.
     */
    public final int getLabelResId() {
        switch (this) {
            case INSTANT_KMH:
                return R.string.Speed;
            case MAX_KMH:
                return R.string.Max;
            case TRIP_DISTANCE:
                return R.string.Distance;
            case AVG_KMH:
                return R.string.Average;
            case TRIP_TIME:
                return R.string.Time;
            case STOPPED_TIME:
                return R.string.Stopped;
            case CALORIES:
                return R.string.Calories;
            case SUNRISE:
                return R.string.Sunrise;
            case SUNSET:
                return R.string.Sunset;
            case CURRENT_LOCATION:
                return R.string.Location;
            case HEADING:
                return R.string.Heading;
            case HEART_RATE:
                return R.string.Heart_Rate;
            case METS:
                return R.string.METs;
            case ACCURACY:
                return R.string.Accuracy;
            case CURRENT_TIME:
                return R.string.Time;
            case ALTITUDE:
                return R.string.Altitude;
            case MIN_ALTITUDE:
                return R.string.MinAlt;
            case MAX_ALTITUDE:
                return R.string.MaxAlt;
            case MOVING_KMH:
            case MOVING_TIME:
            case MOVING:
                return R.string.Moving;
            default:
                return R.string.Undefined;
        }
    }
}
