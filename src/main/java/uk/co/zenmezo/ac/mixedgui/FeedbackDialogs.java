/*
 * Static helpers that build and show simple alert dialogs and launch a feedback email intent. The
 * come-back-later dialog links to feedback through FeedbackClickListener, which calls
 * sendFeedbackEmail with no attachment.
 */
package uk.co.zenmezo.ac.mixedgui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import uk.co.zenmezo.ac.R;

public final class FeedbackDialogs {
    /**
     * Dismissible dialog whose feedback button opens the email and whose OK button only closes it.
     */
    public static void showComeBackLaterDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alert = builder.setTitle(R.string.dlg_come_back_later_title)
                .setMessage(R.string.dlg_come_back_later_message)
                .setCancelable(true)
                .setPositiveButton(R.string.dlg_Feedback, new FeedbackClickListener(context))
                .setNeutralButton(R.string.dlg_Ok, null)
                .create();

        alert.show();
    }

    /**
     * Shows a dismissible dialog with one OK button that only closes it; title and message are
     * string resource ids.
     */
    public static void showMessageDialog(Context context, int titleResource, int messageResource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alert = builder.setTitle(titleResource)
                .setMessage(messageResource)
                .setCancelable(true)
                .setPositiveButton(R.string.dlg_Ok, null)
                .create();

        alert.show();
    }

    /**
     * Builds a send intent to the configured feedback address with the configured subject. A
     * non-null attachment switches to ACTION_SEND_MULTIPLE and supplies its file URI in a
     * one-element list under EXTRA_STREAM, since that action expects a list of streams.
     */
    public static void sendFeedbackEmail(Context context, File attachment) {
        Resources resources = context.getResources();

        final Intent emailIntent = new Intent(attachment == null ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);

        // The MIME type limits which installed apps can receive the intent.
        emailIntent.setType("message/partial");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{resources.getString(R.string.cfg_feedback_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.cfg_feedback_subject));

        if (attachment != null) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(Uri.fromFile(attachment));
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        context.startActivity(emailIntent);
    }
}
