package uk.co.zenmezo.ac.units;

/**
 * GaugeType describes and defines what kind of data a particular gauge is reporting.
 */
public enum GaugeType {
	/**
	 * formatValue and formatTime return null for any type they do not handle.
	 */
	DISTANCE, SPEED, DATE, TIME, LOCATION, CALORIES, BOOLEAN, ANGLE, BEATS_PER_MINUTE, FACTOR, UNKNOWN;
}
