/*
 * Options menu logic for activities: inflates the menu, shows or hides the recording items from
 * the GPS service's recording and suspended state, and dispatches item clicks. Start, pause and
 * continue act directly. Save and reset open dialogs whose buttons are handled by
 * SaveTripListener, DeleteConfirmListener and ResetTripListener, which reach back to this handler.
 * Start, save, reset and preferences clicks are reported to the analytics tracker.
 */
package uk.co.zenmezo.ac.mixedgui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Date;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.activities.SettingsActivity;
import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.SyncService;
import uk.co.zenmezo.ac.util.TimeFormat;

/**
 * Creates suitable user dialogs and handles state from the Options Menu.
 */
public final class OptionsMenuHandler {
    /**
     * Also read by SaveTripListener through its owner reference when sharing a saved trip.
     */
    GoogleAnalyticsTracker tracker;

    public OptionsMenuHandler(GoogleAnalyticsTracker tracker) {
		this.tracker = tracker;
	}

    /**
     * Returning true lets the framework display the menu.
     */
    public static boolean inflateOptionsMenu(Activity activity, Menu menu) {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * Starting a recording sets isRecording() and discarding clears it. While it is set, exactly
     * one of pause and continue is visible, chosen by isSuspended().
     */
    public static boolean updateMenuVisibility(Menu menu) {
        if (GPSService.getInstance().isRecording()) {
            menu.findItem(R.id.menu_start_recording).setVisible(false);
            menu.findItem(R.id.menu_save_recording).setVisible(true);
            if (GPSService.getInstance().isSuspended()) {
                menu.findItem(R.id.menu_continue_recording).setVisible(true);
                menu.findItem(R.id.menu_pause_recording).setVisible(false);
            } else {
                menu.findItem(R.id.menu_continue_recording).setVisible(false);
                menu.findItem(R.id.menu_pause_recording).setVisible(true);
            }
        } else {
            menu.findItem(R.id.menu_start_recording).setVisible(true);
            menu.findItem(R.id.menu_save_recording).setVisible(false);
            menu.findItem(R.id.menu_continue_recording).setVisible(false);
            menu.findItem(R.id.menu_pause_recording).setVisible(false);
        }
        return true;
    }

    /**
     * Returns true for the six recognised item ids and false for any other, so callers can fall
     * back to default handling.
     */
    public final boolean handleMenuItem(final Activity activity, MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.menu_start_recording:
                tracker.trackEvent("OptionsMenu", "Click", "StartRecording", 1);
                // The sync service is started on every start click; startService on an already
                // running service does not create a second instance.
                activity.startService(new Intent(activity.getApplicationContext(), SyncService.class));
                GPSService.getInstance().setRecording(true);
                handled = true;
                break;
            // Pause and continue only toggle the suspended flag while recording stays on, so
            // updateMenuVisibility swaps which of the two items is shown.
            case R.id.menu_pause_recording:
                GPSService.getInstance().setSuspended(true);
                handled = true;
                break;
            case R.id.menu_continue_recording:
                GPSService.getInstance().setSuspended(false);
                handled = true;
                break;
            case R.id.menu_save_recording:
                tracker.trackEvent("OptionsMenu", "Click", "SaveRecording", 1);
                LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View dlgView = inflater.inflate(R.layout.textinput_dialog, (ViewGroup) activity.findViewById(R.layout.textinput_dialog));
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                EditText textInput = (EditText) dlgView.findViewById(R.id.textinput_dialog_text);
                CheckBox shareCheckbox = (CheckBox) dlgView.findViewById(R.id.textinput_share_checkbox);
                // The name field is prefilled with the current date and time, so saving without
                // typing still gives a name.
                textInput.setText(TimeFormat.formatDateTime(new Date()));
                // Three outcomes: save passes the name and share choice to SaveTripListener,
                // discard goes through a second confirmation in DeleteConfirmListener, and the
                // neutral button just closes the dialog so recording goes on.
                builder.setView(dlgView)
                        .setTitle(R.string.dlg_save_trip_title)
                        .setMessage(R.string.dlg_save_trip_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.dlg_Save_and_Stop, new SaveTripListener(this, textInput, activity, shareCheckbox))
                        .setNegativeButton(R.string.dlg_Discard_Recording, new DeleteConfirmListener(this, activity))
                        .setNeutralButton(R.string.dlg_Continue_Recording, null);
                builder.show();
                handled = true;
                break;
            case R.id.menu_reset:
                tracker.trackEvent("OptionsMenu", "Click", "Reset", 1);
                AlertDialog.Builder resetBuilder = new AlertDialog.Builder(activity);
                // Yes resets the trip statistics through ResetTripListener; no only dismisses the
                // dialog.
                AlertDialog resetAlert = resetBuilder.setTitle(R.string.dlg_reset_trip_title)
                        .setMessage(R.string.dlg_reset_trip_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.dlg_Yes, new ResetTripListener(this))
                        .setNegativeButton(R.string.dlg_No, null)
                        .create();
                resetAlert.show();
                handled = true;
                break;
            case R.id.menu_preferences:
                tracker.trackEvent("OptionsMenu", "Click", "Preferences", 1);
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
                handled = true;
                break;
        }
        // False here means the id matched no case above.
        return handled;
    }
}
