package uk.co.zenmezo.ac.gpx;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.TimeZone;

import uk.co.zenmezo.ac.service.TripStorage;

/**
 * Exports trip from the database in various different file formats.
 */
public final class TripExporter {

	/**
	 * Export the trip data to file.
	 * @param storage The storage interface.
	 * @param id The trip ID.
	 * @param path Path to output file. If null then no file will be created.
	 * @param writer The writer to handle the export code.
	 * @param resources The resources to retrieve metric/imperial gauges.
	 * @return True if successful.
	 */
	public static boolean export(TripStorage storage, long id, 
			String path, TripWriter writer, Resources resources) {
		
		boolean result = false;
		Cursor tripc = null;
		Cursor pointc = null;
		Writer out = null;
		OutputStream os = null;

		try {						
			tripc = storage.queryTrip(id);
			pointc = storage.queryPoints(id);

			// Read the trip summary.
			tripc.moveToFirst();
			String name = TripStorage.readString(tripc, "NAME");
			String comment = TripStorage.readString(tripc, "COMMENT");
			float maxKmh = TripStorage.readFloat(tripc, "MAX_KMH");
			float avgKmh = TripStorage.readFloat(tripc, "AVG_KMH");
			float movingKmh = TripStorage.readFloat(tripc, "MOVING_KMH");
			float meters = TripStorage.readFloat(tripc, "TRIP_DISTANCE"); 
			long moving = TripStorage.readLong(tripc, "MOVING_TIME");
			long stopped = TripStorage.readLong(tripc, "STOPPED_TIME");
			float calories = TripStorage.readFloat(tripc, "CALORIES");
			float mets = TripStorage.readFloat(tripc, "METS"); 
			float minAlt = TripStorage.readFloat(tripc, "MIN_ALTITUDE");
			float maxAlt = TripStorage.readFloat(tripc, "MAX_ALTITUDE");

			long start = 0;
			long end = 0;
			// Start and end come from the first and last point rows; with no points both stay 0.
			if (pointc.moveToFirst()) {
				start = TripStorage.readLong(pointc, "UTC");
			}
			if (pointc.moveToLast()) {
				end = TripStorage.readLong(pointc, "UTC");
			}
			
			// With a null path no output or resources are set here, so the writer keeps whatever
			// it already had.
			if (path != null) {
				File sdCard = Environment.getExternalStorageDirectory();
		    	File folder = new File(sdCard, "BicyComp/");
		    	if (!folder.exists()) folder.mkdirs();		    	
		    	// The path is a file name under the BicyComp folder on external storage; an
		    	// existing file there is replaced.
		    	File file = new File(folder, path);
		    	if (file.exists()) file.delete();
		    	file.createNewFile();
	
		    	// Append mode on a freshly created empty file, so output still starts at the
		    	// beginning.
		    	os = new FileOutputStream(file, true);
			    // The file is encoded as UTF-8, matching the encoding declared by the XML
			    // exporters.
			    out = new OutputStreamWriter(os, Charset.forName("UTF-8"));
	
			    writer.setOutput(out);
			    writer.setResources(resources);
			}
		    
		    writer.writeTrack(name, comment, start, end, TimeZone.getDefault(),
		    		 maxKmh, avgKmh, movingKmh, meters, moving, stopped,
		    		 calories, mets, minAlt, maxAlt);
		    
			// Column indexes are looked up once, before the point loop.
			final int utcIndex = pointc.getColumnIndex("UTC");
			final int latIndex = pointc.getColumnIndex("LATITUDE");
			final int longIndex = pointc.getColumnIndex("LONGITUDE");
			final int altIndex = pointc.getColumnIndex("ALTITUDE");
			
			if (pointc.moveToFirst()) {
				do {
					float longitude = pointc.getFloat(longIndex);
					float latitude = pointc.getFloat(latIndex);
					float altitude = pointc.getFloat(altIndex);
					long time = pointc.getLong(utcIndex);
								
					writer.writePoint(longitude, latitude, altitude, time);
			    }
				while (pointc.moveToNext());
			}
			
			// This writes the closing tags, so it must run before the streams are closed in
			// finally.
			writer.close();
			if (out != null) out.flush();
			// Reached only if every write, the last flush included, succeeded. Any IOException
			// leaves the result false and may leave a partial file.
			result = true;
		} 
		catch (FileNotFoundException e) {
		} 
		catch (IOException e) {
		}
		finally {
			// The writer is closed before its stream so buffered characters reach it.
			if (out != null) try { out.close(); } catch (IOException e) {}
			if (os != null) try { os.close(); } catch (IOException e) {}
			if (tripc != null && !tripc.isClosed()) tripc.close();
			if (pointc != null && !pointc.isClosed()) pointc.close();
		}
		
		return result;
	}
}
