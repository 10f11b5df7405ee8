package uk.co.zenmezo.ac.gpx;

import android.content.res.Resources;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Exporter which externally saves the whole trip as a GPX formatted text file.
 */
public final class GpxExporter implements TripWriter {

	// The date format to use for dates in the file.
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); 	

	static {
		// The format marks times as UTC, so they must be written in UTC.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private Writer writer;
	
	// Escapes XML special characters in user text.
	private static String escape(String text) {
		// The & is replaced first so the entities added after it are not escaped again. A null
		// name or comment is written as the text "null".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	@Override
	public void setOutput(Writer output) {
		this.writer = output;
	}

	@Override
	public void setResources(Resources resources) {		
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
       	writer.write("<gpx version=\"1.1\" creator=\"BicyComp\"\r\n");
       	writer.write("\txmlns=\"http://www.topografix.com/GPX/1/1\">\r\n");
    	writer.write("\t<metadata>\r\n");
    	writer.write("\t\t<link href=\"https://play.google.com/store/apps/details?id=uk.co.zenmezo.ac\">\r\n");
    	writer.write("\t\t\t<text>BicyComp - Cycling Computer</text>\r\n");
    	writer.write("\t\t</link>\r\n");
    	// This is the time the file is written, not the trip start.
    	writer.write("\t\t<time>" + dateFormat.format(new Date()) + "</time>\r\n");
    	writer.write("\t</metadata>\r\n");
       	writer.write("\t<trk>\r\n");
       	// Name and comment share one name element, separated by a space.
       	writer.write("\t\t<name>" + escape(name) + " " + escape(comment) + "</name>\r\n");
       	// The trkseg and trk opened here stay open until close(), so every point must be written
       	// between writeTrack and close.
       	writer.write("\t\t<trkseg>\r\n");

	}
	
	@Override
	public void writePoint(float longitude, float latitude, float altitude, long time) 
		throws IOException {
		
       	writer.write("\t\t\t<trkpt lon=\"" + longitude + 
       			"\" lat=\"" + latitude + "\">\r\n");
       	writer.write("\t\t\t\t<ele>" + altitude + "</ele>\r\n");
       	// Point times are UTC milliseconds and are formatted in UTC to match the trailing Z.
       	writer.write("\t\t\t\t<time>" + dateFormat.format(new Date(time)) + "</time>\r\n");
       	writer.write("\t\t\t</trkpt>\r\n");
	}	

	@Override
	public void close() throws IOException {
       	writer.write("\t\t</trkseg>\r\n");
       	writer.write("\t</trk>\r\n");
       	writer.write("</gpx>\r\n");
	}
}
