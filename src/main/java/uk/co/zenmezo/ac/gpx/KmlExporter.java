/*
 * Writes a trip as a KML document with one styled line placemark. writeTrack emits the header and
 * a summary of the trip as ExtendedData values, then opens the coordinates list. Each writePoint
 * adds one coordinate line, and close ends every element that writeTrack left open. setOutput must
 * come before any write, and setResources before writeTrack, because writeTrack uses the unit
 * converter that setResources builds.
 */
package uk.co.zenmezo.ac.gpx;

import android.content.res.Resources;

import java.io.IOException;
import java.io.Writer;
import java.util.TimeZone;

import uk.co.zenmezo.ac.units.GaugeType;
import uk.co.zenmezo.ac.units.UnitFormatter;
import uk.co.zenmezo.ac.units.UnitSystem;

/**
 * Exporter which externally saves the whole trip as a KML formatted text file.
 */
public final class KmlExporter implements TripWriter {
	
	/**
	 * Receives all output; it is set by setOutput and never closed here, so the caller owns it.
	 */
	private Writer writer;
	/**
	 * Built by setResources and null until then, so it must be set before writeTrack runs.
	 */
	private UnitFormatter converter;

	/**
	 * Turns each &, < and > into a space rather than an entity, so "A&B <1>" becomes "A B  1 ". A
	 * null input gives an empty string. Quotes are left as they are.
	 */
	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		else {
			text = text.replace('&', ' ');
			text = text.replace('<', ' ');
			text = text.replace('>', ' ');
		}
		
		return text;
	}
	
	@Override
	public void setOutput(Writer output) {
		writer = output;
	}

	@Override
	public void setResources(Resources resources) {		
		// Each call builds a new formatter from the given resources, replacing any earlier one.
		converter = new UnitFormatter(resources);
	}

	/* (non-Javadoc)
	 * @see uk.co.zenmezo.ac.gpx.TripWriter#writeTrack(java.lang.String, java.lang.String, long, long, java.util.TimeZone, float, float, float, float, long, long, float, float, float, float)
	 */
	@Override
	public void writeTrack(String name, String comment, long start,
			long end, TimeZone timezone, float maxKmh, float avgKmh,
			float movingKmh, float meters, long moving, long stopped,
			float calories, float mets, float minAlt, float maxAlt) 
		throws IOException {
		
       	writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
       	writer.write("<kml xmlns=\"http://earth.google.com/kml/2.1\">\r\n");
       	writer.write("<Document>\r\n");
       	writer.write("\t<name>" + escape(name) + "</name>\r\n");
       	writer.write("\t<description>" + escape(comment) + "</description>\r\n");
       	writer.write("\t<ExtendedData>\r\n");

       	// start and end are written as passed, and duration is their difference, so start 1000 and
       	// end 61000 give 60000.
       	writer.write("\t\t<Data name=\"start_utc\"><value>" + start + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"end_utc\"><value>" + end + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"duration\"><value>" + (end - start) + "</value></Data>\r\n");
       	// getDisplayName uses the default locale and the long style, so this label varies with the
       	// device settings.
       	writer.write("\t\t<Data name=\"timezone\"><value>" + timezone.getDisplayName() + "</value></Data>\r\n");
       	
       	// Each speed is written three ways: formatted for metric, formatted for imperial, and as
       	// the raw km/h float. Distance and both altitudes below follow the same pattern, with raw
       	// meters.
       	writer.write("\t\t<Data name=\"max_speed_metric\"><value>" + 
       			converter.formatValue(UnitSystem.METRIC, GaugeType.SPEED, maxKmh).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"max_speed_imperial\"><value>" + 
       			converter.formatValue(UnitSystem.IMPERIAL, GaugeType.SPEED, maxKmh).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"max_speed_kilometers_per_hour\"><value>" + maxKmh + "</value></Data>\r\n");
       	
       	writer.write("\t\t<Data name=\"avg_speed_metric\"><value>" + 
       			converter.formatValue(UnitSystem.METRIC, GaugeType.SPEED, avgKmh).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"avg_speed_imperial\"><value>" + 
       			converter.formatValue(UnitSystem.IMPERIAL, GaugeType.SPEED, avgKmh).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"avg_speed_kilometers_per_hour\"><value>" + avgKmh + "</value></Data>\r\n");
       	
       	writer.write("\t\t<Data name=\"moving_speed_metric\"><value>" + 
       			converter.formatValue(UnitSystem.METRIC, GaugeType.SPEED, movingKmh).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"moving_speed_imperial\"><value>" + 
       			converter.formatValue(UnitSystem.IMPERIAL, GaugeType.SPEED, movingKmh).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"moving_speed_kilometers_per_hour\"><value>" + movingKmh + "</value></Data>\r\n");
       	
       	writer.write("\t\t<Data name=\"total_distance_metric\"><value>" + 
       			converter.formatValue(UnitSystem.METRIC, GaugeType.DISTANCE, meters).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"total_distance_imperial\"><value>" + 
       			converter.formatValue(UnitSystem.IMPERIAL, GaugeType.DISTANCE, meters).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"total_distance_meters\"><value>" + meters + "</value></Data>\r\n");
       	
       	// The three times go through formatTime and write its value field, as do calories and mets
       	// below, instead of display().
       	writer.write("\t\t<Data name=\"total_time\"><value>" +
       			converter.formatTime(GaugeType.TIME, (end - start)).value + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"moving_time\"><value>" +
       			converter.formatTime(GaugeType.TIME, moving).value + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"stopped_time\"><value>" +
       			converter.formatTime(GaugeType.TIME, stopped).value + "</value></Data>\r\n");
       	
       	// Calories and mets use only the metric system and write the bare value field, with no
       	// imperial variant.
       	writer.write("\t\t<Data name=\"calories\"><value>" +
       			converter.formatValue(UnitSystem.METRIC, GaugeType.CALORIES, calories).value + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"mets\"><value>" +
       			converter.formatValue(UnitSystem.METRIC, GaugeType.FACTOR, mets).value + "</value></Data>\r\n");
       	
       	writer.write("\t\t<Data name=\"min_altitude_metric\"><value>" + 
       			converter.formatValue(UnitSystem.METRIC, GaugeType.DISTANCE, minAlt).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"min_altitude_imperial\"><value>" + 
       			converter.formatValue(UnitSystem.IMPERIAL, GaugeType.DISTANCE, minAlt).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"min_altitude_meters\"><value>" + minAlt + "</value></Data>\r\n");
       	
       	writer.write("\t\t<Data name=\"max_altitude_metric\"><value>" + 
       			converter.formatValue(UnitSystem.METRIC, GaugeType.DISTANCE, maxAlt).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"max_altitude_imperial\"><value>" + 
       			converter.formatValue(UnitSystem.IMPERIAL, GaugeType.DISTANCE, maxAlt).display() + "</value></Data>\r\n");
       	writer.write("\t\t<Data name=\"max_altitude_meters\"><value>" + maxAlt + "</value></Data>\r\n");
       	
       	writer.write("\t</ExtendedData>\r\n");
       	// The Style id "trip" is what the Placemark's styleUrl "#trip" below refers to. The color
       	// is hex in the channel order KML defines.
       	writer.write("\t<Style id=\"trip\">\r\n");
       	writer.write("\t\t<LineStyle>\r\n");
       	writer.write("\t\t\t<color>ffff0000</color>\r\n");
       	writer.write("\t\t\t<width>4</width>\r\n");
       	writer.write("\t\t</LineStyle>\r\n");
       	writer.write("\t</Style>\r\n");
       	writer.write("\t<Placemark>\r\n");
       	writer.write("\t\t<name>" + escape(name) + "</name>\r\n");
       	writer.write("\t\t<styleUrl>#trip</styleUrl>\r\n");
       	writer.write("\t\t<LineString>\r\n");
       	// clampToGround draws the line on the terrain, so the altitude in each coordinate stays in
       	// the file but is not used for drawing.
       	writer.write("\t\t\t<altitudeMode>clampToGround</altitudeMode>\r\n");
       	// The coordinates element is left open here; writePoint adds to it and close ends it, so
       	// nothing else may be written in between.
       	writer.write("\t\t\t<coordinates>\r\n");
	}
	
	@Override
	public void writePoint(float longitude, float latitude, float altitude, long time) 
		throws IOException {
		
       	// KML orders a coordinate as longitude,latitude,altitude, which matches this line. The
       	// time argument is not written, so the points carry no timing.
       	writer.write(longitude + "," + latitude + "," + altitude + "\r\n");
	}

	@Override
	public void close() throws IOException {
       	// Closes, innermost first, the five elements that writeTrack left open: coordinates,
       	// LineString, Placemark, Document and kml.
       	writer.write("\t\t\t</coordinates>\r\n");
       	writer.write("\t\t</LineString>\r\n");
       	writer.write("\t</Placemark>\r\n");
       	writer.write("</Document>\r\n");
       	writer.write("</kml>\r\n");

	}
}
