/*
 * Turns raw gauge readings into a FormattedValue of text and unit label, choosing units and
 * precision by gauge type and unit system. Labels are read from resources once, in the
 * constructor. formatValue takes speeds in km/h and distances in metres and converts both for
 * IMPERIAL. formatTime and formatBoolean cover durations and true/false readings.
 */
package uk.co.zenmezo.ac.units;

import android.content.res.Resources;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.util.TimeFormat;

public final class UnitFormatter {

	private String kilometresLabel;
	private String yardsLabel;
	private String milesLabel;
	private String metresLabel;
	private String mphLabel;
	private String kmhLabel;
	private String degreesLabel;
	private String trueLabel;
	private String falseLabel;
	private String caloriesLabel; 
	
	public UnitFormatter(Resources resources) {
		kilometresLabel = resources.getString(R.string.unit_km);
		yardsLabel = resources.getString(R.string.unit_yds);
		milesLabel = resources.getString(R.string.unit_mi);
		metresLabel = resources.getString(R.string.unit_mts);
		mphLabel = resources.getString(R.string.unit_mph); 
		kmhLabel = resources.getString(R.string.unit_kmh);
		degreesLabel = resources.getString(R.string.unit_degrees);
		trueLabel = resources.getString(R.string.unit_true);
		falseLabel = resources.getString(R.string.unit_false);
		caloriesLabel = resources.getString(R.string.unit_calories); 
	}

	/**
	 * Returns null for any type without a branch here, such as TIME, DATE or LOCATION, so callers
	 * must handle null. String.format uses the default locale, so the decimal separator can differ
	 * between devices.
	 */
	public final FormattedValue formatValue(UnitSystem unitSystem, GaugeType type, float value) {
		FormattedValue formattedValue = null;

		if (GaugeType.SPEED.equals(type)) {
			formattedValue = new FormattedValue(this);
			if (unitSystem.equals(UnitSystem.IMPERIAL)) {
				formattedValue.unit = mphLabel; //convert from km/h to mph
				value = value * 0.6213712f;
			} else {
				formattedValue.unit = kmhLabel;
			}
			// Speeds up to 10 get one decimal and faster ones none. For example, 8.04 shows as 8.0
			// and 24.6 shows as 25.
			if (value <= 10f) {
				formattedValue.value = String.format("%.1f", value);
			} else {
				formattedValue.value = String.format("%.0f", value);
			}
		} else if (GaugeType.DISTANCE.equals(type)) {
			formattedValue = new FormattedValue(this);
			if (unitSystem.equals(UnitSystem.IMPERIAL)) {
				// For example, 1000 m becomes 1093.6 yd, which is under 1760, so the final format
				// shows 1094 yd. 5000 m becomes 5468.1 yd, which is then converted and shown as
				// 3.1 mi.
				value = value * 1.0936133f; //convert to yds
				if (value < 1760f) { // < 1mi
					formattedValue.unit = yardsLabel;
				} else {
					// convert to mi
					value = value * 0.0005681818f;
					formattedValue.unit = milesLabel;
					if (value < 20f) {
						formattedValue.value = String.format("%.1f", value);
					} else {
						formattedValue.value = String.format("%.0f", value);
					}
					return formattedValue;
				}
			} else { //SI unit system
				// For example, 57.34 m shows as 57.3 m, 512 m as 512 m, 2500 m as 2.5 km and 42195
				// m as 42 km.
				if (value < 100f) { //< 100 mts
					formattedValue.unit = metresLabel;
					formattedValue.value = String.format("%.1f", value);
					return formattedValue;
				} else if (value < 1000f) { //< 1k
					formattedValue.unit = metresLabel;
				} else {
					value = value * 0.001f;
					// convert to Kilometres
					formattedValue.unit = kilometresLabel;
					if (value < 30f) {
						formattedValue.value = String.format("%.1f", value);
						return formattedValue;
					}
				}
			}
			// Reached by yards below 1760, metres from 100 up to 1000, and kilometres from 30
			// upward, all shown as whole numbers.
			formattedValue.value = String.format("%.0f", value);
		} else if (GaugeType.ANGLE.equals(type)) {
			formattedValue = new FormattedValue(this);
			formattedValue.unit = degreesLabel;
			// The value is truncated to an int and zero-padded to three digits, so 7.9 shows as
			// 007.
			formattedValue.value = String.format("%03d", (int) value);

		} else if (GaugeType.CALORIES.equals(type)) {
			formattedValue = new FormattedValue(this);
			formattedValue.unit = caloriesLabel;
			formattedValue.value = String.format("%.0f", value);
		} else if (GaugeType.FACTOR.equals(type)) {
			formattedValue = new FormattedValue(this);
			formattedValue.unit = "";
			// Unitless with one decimal, so 2.46 shows as 2.5, and display() then ends in a space.
			formattedValue.value = String.format("%.1f", value);
		}
		return formattedValue;
	}

	public final FormattedValue formatTime(GaugeType type, long value) {
		FormattedValue formattedValue = null;
		// Only TIME is handled. Every other type returns null, and the long is passed unchanged to
		// TimeFormat.formatDuration.
		if (GaugeType.TIME.equals(type)) {
			formattedValue = new FormattedValue(this);
			formattedValue.unit = "";
			formattedValue.value = TimeFormat.formatDuration(value);
		}
		return formattedValue;
	}

	public final FormattedValue formatBoolean(boolean booleanValue) {
		FormattedValue formattedValue = new FormattedValue(this);
		formattedValue.unit = "";
		// Shows the localised true or false label with an empty unit.
		formattedValue.value = (booleanValue) ? trueLabel : falseLabel;
		return formattedValue;
	}
}
