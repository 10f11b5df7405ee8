/*
 * Checks UnitFormatter values in metric and imperial, where display() puts the unit after a space,
 * and checks TimeFormat durations.
 */
package uk.co.zenmezo.ac.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import uk.co.zenmezo.ac.AppTest;
import uk.co.zenmezo.ac.util.TimeFormat;

public class FormattingTest extends AppTest {
	private final UnitFormatter formatter = new UnitFormatter(app.getResources());

	private String metric(GaugeType type, float value) {
		return formatter.formatValue(UnitSystem.METRIC, type, value).display();
	}

	private String imperial(GaugeType type, float value) {
		return formatter.formatValue(UnitSystem.IMPERIAL, type, value).display();
	}

	@Test
	public void speedsKeepOneDecimalUpToTen() {
		// Under ten one decimal is kept, so 9.54 gives 9.5; above ten values round, so 25.6 gives
		// 26; 20 km/h is 12.4 mph, shown as 12.
		assertEquals("9.5 km/h", metric(GaugeType.SPEED, 9.54f));
		assertEquals("26 km/h", metric(GaugeType.SPEED, 25.6f));
		assertEquals("12 mph", imperial(GaugeType.SPEED, 20f));
		assertEquals("6.2 mph", imperial(GaugeType.SPEED, 10f));
	}

	@Test
	public void distancesChangeUnitAndPrecisionWithSize() {
		// Under 100 m one decimal is kept; 499.6 rounds to 500 m; 2500 m becomes 2.5 km; 100 m is
		// 109.4 yds; 2000 m is 1.24 mi.
		assertEquals("99.5 m", metric(GaugeType.DISTANCE, 99.5f));
		assertEquals("500 m", metric(GaugeType.DISTANCE, 499.6f));
		assertEquals("2.5 km", metric(GaugeType.DISTANCE, 2500f));
		assertEquals("31 km", metric(GaugeType.DISTANCE, 30600f));
		assertEquals("109 yds", imperial(GaugeType.DISTANCE, 100f));
		assertEquals("1.2 mi", imperial(GaugeType.DISTANCE, 2000f));
		assertEquals("25 mi", imperial(GaugeType.DISTANCE, 40000f));
	}

	@Test
	public void otherGauges() {
		// Angles are cut, not rounded, to three zero-padded digits; FACTOR has an empty unit,
		// hence the trailing space.
		assertEquals("007 deg", metric(GaugeType.ANGLE, 7.9f));
		assertEquals("250 kcal", metric(GaugeType.CALORIES, 249.6f));
		assertEquals("8.5 ", metric(GaugeType.FACTOR, 8.46f));
		assertEquals("Yes", formatter.formatBoolean(true).value);
		assertNull(formatter.formatValue(UnitSystem.METRIC, GaugeType.TIME, 1f));
		assertNull(formatter.formatTime(GaugeType.SPEED, 1L));
	}

	@Test
	public void durationsShowMinutesAndSecondsUnderAnHour() {
		// 125999 ms cuts to 02:05 as minutes and seconds; 3900000 ms is 65 minutes, shown as 01:05
		// in hours and minutes; 25 hours wraps to 01:00.
		assertEquals("02:05", TimeFormat.formatDuration(125999));
		assertEquals("01:05", TimeFormat.formatDuration(3900000));
		assertEquals("01:00", TimeFormat.formatDuration(25 * 3600000L));
		assertEquals("01:05 ", formatter.formatTime(GaugeType.TIME, 3900000).display());
	}
}
