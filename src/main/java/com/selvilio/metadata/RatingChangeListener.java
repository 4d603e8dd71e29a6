package com.selvilio.metadata;

import android.util.Log;
import android.widget.RatingBar;

/**
 * Reacts to star changes in RatingDialog's bar. It opens the store and reports the rating only
 * when the owner opens the store directly and the rating reaches the threshold.
 */
class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

        final RatingDialog owner;

        RatingChangeListener(RatingDialog owner) {
            this.owner = owner;
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

            Log.d(RatingDialog.TAG, "Rating changed : " + rating);

            if(owner.openStoreDirectly){

                if(rating >= owner.threshold) {
                    owner.openStore();

                    if(owner.ratingListener != null){
                        // The reported rating is truncated to an int, so 4.5 stars is reported as
                        // 4.
                        owner.ratingListener.onRating((int) ratingBar.getRating());
                    }
                }
            }
        }
    }
