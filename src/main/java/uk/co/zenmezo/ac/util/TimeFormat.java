package uk.co.zenmezo.ac.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Helper for converting milliseconds and dates to strings.
 */
public final class TimeFormat {
	
	private static DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

	/**
	 * Format a period in milliseconds as a string.
	 * @param period Period in milliseconds.
	 * @return Textual representation.
	 */
	public static String formatDuration(long period) {
		
		// Fractions of a second are dropped. Under an hour gives mm:ss, e.g. 125000 ms is "02:05";
		// from an hour on gives hh:mm, e.g. 3900000 ms is "01:05".
		int seconds = (int)(period / 1000);
		int secs = seconds % 60;
		int mins = (seconds % 3600) / 60;
		int hours = seconds / 3600;
		
		return hours == 0 ? String.format("%02d:%02d", mins, secs) :
			String.format("%02d:%02d", hours % 24, mins);
	}
	
	public static String formatDateTime(Date date) {
		return formatter.format(date);
	}
}
