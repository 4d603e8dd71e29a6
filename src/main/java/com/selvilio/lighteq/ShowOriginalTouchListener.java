/*
 * Press-and-hold listener that switches the edit screen between the original and the processed
 * image.
 */
package com.selvilio.lighteq;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the original image while the button is held. onTouch returns false, so the button still
 * handles every touch itself.
 */
class ShowOriginalTouchListener
    implements View.OnTouchListener {

  final EditActivity activity;

  ShowOriginalTouchListener( EditActivity activity ) {
    this.activity = activity;
  }

  @Override
  public boolean onTouch( View view, MotionEvent motionEvent ) {
    switch( motionEvent.getAction() ) {
      case MotionEvent.ACTION_DOWN:
        activity.showOriginal();
        break;

      case MotionEvent.ACTION_UP:
      // CANCEL also hides, so a touch taken away mid-press cannot leave the original showing;
      // moves change nothing.
      case MotionEvent.ACTION_CANCEL:
        activity.hideOriginal();
        break;
    }

    return false;
  }
}
