package uk.co.zenmezo.ac.gpx;

import android.content.res.Resources;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Exporter which externally saves the whole trip as a CSV text file.
 */
public final class CsvExporter implements TripWriter {

	// The date format used for the time column.
	private final static DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM); 	

	private Writer writer;
	
	@Override
	public void setOutput(Writer output) {
		writer = output;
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
		
	   	// Only the header row is written; all the trip summary arguments are ignored.
	   	writer.write("\"time\",\"longitude\",\"latitude\",\"altitude\"\r\n");
	}
	
	@Override
	public void writePoint(float longitude, float latitude, float altitude, long time) 
		throws IOException {
				
		// Times use the default locale and time zone in medium style, so they read differently
		// across devices. Each field is quoted because the date text can contain commas.
		String datestr = dateFormat.format(new Date(time));		
		writer.write("\"" + datestr + "\",\"" + longitude + "\",\""
				+ latitude + "\",\"" + altitude + "\"\r\n");
	}	

	/**
	 * There is no footer, so closing needs no output.
	 */
	@Override
	public void close() {
	}
}
