package uk.co.zenmezo.ac.units;

/**
 * The two systems of measurement we are going to use for displaying the units of measurement.
 */
public enum UnitSystem {
	/**
	 * Chooses the conversions in UnitFormatter; METRIC shows km/h, metres and kilometres.
	 */
	METRIC, IMPERIAL
}
