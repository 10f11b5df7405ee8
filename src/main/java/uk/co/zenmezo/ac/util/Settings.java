package uk.co.zenmezo.ac.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.zenmezo.ac.mixedgui.ColorScheme;
import uk.co.zenmezo.ac.units.UnitSystem;

/**
 * Static helper for reading app settings.
 */
public final class Settings {
	
	/**
	 * Get the unit settings from the preferences.
	 * @param ctx Activity context.
	 * @return Metric or imperial setting.
	 */
	public static UnitSystem getUnit(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		UnitSystem result;
		
		try {
			// A missing preference gives null and an unknown name fails too; valueOf throws for
			// both, so anything that is not a constant name falls back to METRIC.
			result = UnitSystem.valueOf(prefs.getString("unit", null));
		} 
		catch (Exception e) {
			result = UnitSystem.METRIC;
		}
		
		return result;
	}
	
	/**
	 * Get the color scheme from the preferences.
	 * @param ctx Activity context.
	 * @return The selected color scheme.
	 */
	public static ColorScheme getPalette(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		ColorScheme result;
		
		try {
			result = ColorScheme.valueOf(prefs.getString("palette", null));
		} 
		catch (Exception e) {
			result = ColorScheme.YELLOW_ON_ORANGE;
		}
		
		return result;
	}
		
	/**
	 * Get the age of the rider in years.
	 * @param ctx Activity context.
	 * @return Age in years.
	 */
	public static int getAge(Context ctx) {		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int result;
		
		try {
			// Missing or non-numeric text throws here and falls back to 30.
			result = Integer.parseInt(prefs.getString("age", null));
		} 
		catch (Exception e) {
			result = 30;
		}
	
		return result;
	}
	
	/**
	 * Get the weight of the rider.
	 * @param ctx Activity context.
	 * @return Weight in kilograms.
	 */
	public static float getWeight(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		float result;
		
		try {
			result = Float.parseFloat(prefs.getString("weight", null));
			// The stored weight is in the selected unit; imperial values are scaled to kilograms,
			// e.g. 10 becomes 63.50293. A parse failure gives 60 with no scaling.
			if (getUnit(ctx).equals(UnitSystem.IMPERIAL)) result *= 6.350293f;
		} 
		catch (Exception e) {
			result = 60f;
		}
		
		return result;
	}	
}
