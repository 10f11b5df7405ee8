/*
 * Holds a formatted number and its unit label, which display joins with a space.
 */
package uk.co.zenmezo.ac.units;

public final class FormattedValue {
	public String value;
	public String unit;

	final UnitFormatter formatter;

	public FormattedValue(UnitFormatter formatter) {
		this.formatter = formatter;
	}

	public final String display() {
		return value + " " + unit;
	}
}
