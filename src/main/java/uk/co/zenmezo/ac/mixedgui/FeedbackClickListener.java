/*
 * Dialog button handler that opens the feedback email without an attachment, using the context it
 * was built with.
 */
package uk.co.zenmezo.ac.mixedgui;

import android.content.Context;
import android.content.DialogInterface;

final class FeedbackClickListener implements DialogInterface.OnClickListener {
    final Context context;

    FeedbackClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A null attachment selects the single-message ACTION_SEND path.
        FeedbackDialogs.sendFeedbackEmail(context, null);
    }
}
