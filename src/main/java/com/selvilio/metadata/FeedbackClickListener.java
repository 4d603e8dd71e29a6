/*
 * Dialog button handler that opens the feedback email chooser with its owning RatingDialog's
 * context, whichever button it is attached to.
 */
package com.selvilio.metadata;

import android.content.DialogInterface;

class FeedbackClickListener implements DialogInterface.OnClickListener {

        final RatingDialog owner;

        FeedbackClickListener(RatingDialog owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            FeedbackMailer.sendFeedbackEmail(owner.context);
        }
    }
