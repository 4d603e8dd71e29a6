/*
 * Ties a slider animation to the edit screen: start and end call its fade methods, and the end can
 * queue a follow-up on the given handler.
 */
package com.selvilio.lighteq;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;

/**
 * Fades the value label in while the slider animates and out when it ends, then posts the
 * runnable on the handler when both are given.
 */
class SeekAnimatorListener
    extends AnimatorListenerAdapter {

  final EditActivity activity;
  final Handler handler;
  final Runnable runnable;

  SeekAnimatorListener( EditActivity activity, Handler handler, Runnable runnable ) {
    this.activity = activity;
    this.handler = handler;
    this.runnable = runnable;
  }

  @Override
  public void onAnimationStart( Animator animator ) {
    activity.fadeInSeekbar();
  }

  @Override
  public void onAnimationEnd( Animator animator ) {
    activity.fadeOutSeekbar();
    if( null != handler && null != runnable ) {
      // Posted rather than run, so the follow-up runs after this end callback returns; a null
      // handler or runnable skips it.
      handler.post( runnable );
    }
  }
}
