/*
 * Shares a trip as text. It marks the trip for publishing when needed, waits briefly for an online
 * identity and builds a trip page link from it. It then passes a subject and body to the system
 * share chooser and logs the share with the tracker.
 */
package uk.co.zenmezo.ac.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.service.SyncService;
import uk.co.zenmezo.ac.service.TripStorage;
import uk.co.zenmezo.ac.units.GaugeType;
import uk.co.zenmezo.ac.units.UnitFormatter;
import uk.co.zenmezo.ac.units.UnitSystem;

/**
 * Helper class for sharing trip data online.
 */
public final class TripSharer {

	public static void share(TripStorage storage, GoogleAnalyticsTracker tracker, Activity activity, long id) {
    	String distance = "";
    	Cursor cursor = null;
    	
    	try {    		
        	cursor = storage.queryTrip(id);
        	cursor.moveToFirst();

        	// A PUBLISH value of 0 becomes -1 and the sync service is started; any other value
        	// leaves both the trip and the service alone.
        	if (TripStorage.readLong(cursor, "PUBLISH") == 0) {
        		storage.updatePublish(id, -1);
        		activity.startService(new Intent(activity.getApplicationContext(), SyncService.class));
        	}
        			    	
        	UnitSystem unit = Settings.getUnit(activity);
        	float meters = TripStorage.readFloat(cursor, "TRIP_DISTANCE");
        	UnitFormatter fmt = new UnitFormatter(activity.getResources());
    		// Distance is shown in the unit chosen in settings. If this block throws, the cursor
    		// is still closed, but the exception escapes and nothing is shared.
    		distance = fmt.formatValue(unit, GaugeType.DISTANCE, meters).display();
        }
    	finally {
    		if (cursor != null) cursor.close();
    	}
    	
    	String[] identity = storage.getIdentity();
    	
    	// Waits up to ten times for 200 ms, about 2 s in all, on the calling thread, making at
    	// most 11 identity lookups before giving up.
    	int tries = 0;
    	while (tries++ < 10 && identity == null) {
    		try { Thread.sleep(200); } catch (InterruptedException e) { }
    		identity = storage.getIdentity();
    	}
    	
    	if (identity == null) {
    		Toast.makeText(activity, "No Internet", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	final String username = identity[0];
    	final String url = "http://cycletrips.example/trip/" + username + "/" + id + ".html";
    	// share_subject receives distance as a format argument through getString, and share_body
    	// receives the url through String.format.
    	String subject = String.format(activity.getString(R.string.share_subject, distance));
    	String body = String.format(activity.getString(R.string.share_body), url);
    	
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	sendIntent.setType("text/plain");
    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	sendIntent.putExtra(Intent.EXTRA_TEXT, body);
    	activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.tripdetail_Share)));
    	
    	// Logged only after the chooser has started; the early return for a missing identity skips
    	// it.
    	tracker.trackEvent("Shared", username, url, 0);
	}
}
