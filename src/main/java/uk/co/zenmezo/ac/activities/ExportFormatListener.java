/*
 * Handles a choice in the export format list. The Internet entry only shows a come-back-later
 * dialog. Any other format is written to a file through TripExporter when external storage is
 * mounted, and the result is shown as a notice. Both paths end with an analytics event.
 */
package uk.co.zenmezo.ac.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.mixedgui.FeedbackDialogs;
import uk.co.zenmezo.ac.gpx.ExportFormat;
import uk.co.zenmezo.ac.gpx.TripExporter;

final class ExportFormatListener implements DialogInterface.OnClickListener {
	final TripDetails owner;
	
	final Context context;
	
	ExportFormatListener(TripDetails owner, Context context) {
		this.owner = owner;
		this.context = context;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// which is the clicked row, used directly as an index into values(), so the list built
		// from ExportFormat.names() must keep the enum's order.
		ExportFormat format = ExportFormat.values()[which];
		if (ExportFormat.Internet.equals(format)) {
			FeedbackDialogs.showComeBackLaterDialog(context);
			owner.tracker.trackEvent("TripDetails", "Clicked but N/A", "Internet", 1);
		}
		else {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// Slashes and colons become dashes, commas become spaces, and then all spaces are
				// removed, so "Ride 1/2, 10:30" becomes "Ride1-210-30", followed by "." and the
				// format's label.
				String fileName = owner.tripName.replace('/', '-').replace(':', '-').replace(',', ' ').replaceAll(" ", "") + "." + format.label();
				
				// A false result from export selects the error-saving message instead of the
				// exported message.
				if (TripExporter.export(owner.tripStorage, owner.tripId, fileName, format.createExporter(), owner.getResources()))
					FeedbackDialogs.showMessageDialog(context, R.string.dlg_Notice, R.string.dlg_trip_exported_message);
				else
					FeedbackDialogs.showMessageDialog(context, R.string.dlg_Notice, R.string.dlg_error_saving_file);
			}
			else {
				FeedbackDialogs.showMessageDialog(context, R.string.dlg_Notice, R.string.dlg_no_storage_message);
			}
			// The event is sent even when storage was not mounted or the save failed.
			owner.tracker.trackEvent("TripDetails", "Clicked", format.toString(), 1);
		}
	}
}
