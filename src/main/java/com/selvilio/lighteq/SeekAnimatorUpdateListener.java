/*
 * Per-frame animator callback that pushes the animated integer onto the edit screen's slider and
 * its label.
 */
package com.selvilio.lighteq;

import android.animation.ValueAnimator;

/**
 * Each animated value becomes the slider's progress, and the value label moves with it.
 */
class SeekAnimatorUpdateListener
    implements ValueAnimator.AnimatorUpdateListener {

  final EditActivity activity;

  SeekAnimatorUpdateListener( EditActivity activity ) {
    this.activity = activity;
  }

  @Override
  public void onAnimationUpdate( ValueAnimator valueAnimator ) {
    // The animator must be built over ints, or this cast fails.
    int progress = (Integer) valueAnimator.getAnimatedValue();
    activity.lightSeek.setProgress( progress );
    activity.moveSeekbarToProgress( progress );
  }
}
