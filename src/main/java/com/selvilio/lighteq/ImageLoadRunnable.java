/*
 * Once the preview bitmap exists, records its size on the edit screen and starts processing, then
 * restores the controls from the processor's completion runnable, which is handed the activity's
 * handler.
 */
package com.selvilio.lighteq;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

/**
 * Runs once the preview is on screen: the preview's size becomes saveWithScale's floor, and the
 * tonemap and LUT are made in the background. When they are ready the controls are enabled and
 * the slider animates to 50, the intensity onCreate set.
 */
class ImageLoadRunnable
    implements Runnable {

  final EditActivity activity;
  final Bitmap bitmap;

  ImageLoadRunnable( EditActivity activity, Uri imageUri, Bitmap bitmap ) {
    this.activity = activity;
    this.bitmap = bitmap;
  }

  @Override
  public void run() {
    activity.minWidth = bitmap.getWidth();
    activity.minHeight = bitmap.getHeight();
    // The bar stays visible until the completion runnable below hides it.
    activity.loadingBar.setVisibility( View.VISIBLE );
    activity.processor.processAsync( bitmap, activity.getHandler(), new Runnable() {
      @Override
      public void run() {
        activity.loadingBar.setVisibility( View.INVISIBLE );
        activity.setControlsEnabled( true );
        // The controls come back showing the processed image, and animateProgress starts from 0,
        // so the slider visibly rises instead of jumping.
        activity.hideOriginal();
        activity.animateProgress( 0, 50 );
      }
    } );
  }
}
