/*
 * Handles the export button by listing every export format name in a chooser dialog. The index of
 * the chosen row goes to ExportFormatListener, which maps it back to a format.
 */
package uk.co.zenmezo.ac.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.gpx.ExportFormat;

final class ExportTripListener implements View.OnClickListener {
	final TripDetails owner;

	final Activity activity;

	ExportTripListener(TripDetails owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}

	public final void onClick(View v) {
		String[] formats = ExportFormat.names();
		// The dialog is built on the TripDetails owner, while the format listener gets the
		// separate activity reference for the dialogs it shows later.
		AlertDialog.Builder builder = new AlertDialog.Builder(owner);
		builder.setTitle(R.string.dlg_Choose);
		builder.setItems(formats, new ExportFormatListener(owner, activity));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
