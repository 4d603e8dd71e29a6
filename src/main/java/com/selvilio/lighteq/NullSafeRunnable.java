/*
 * Marks the edit screen's save as failed before running the optional callback, so a
 * SaveResultCallback passed in sees the flag and reports the failure.
 */
package com.selvilio.lighteq;

/**
 * Posted when the photo can no longer be opened: the save failed, and the callback runs when there
 * is one.
 */
class NullSafeRunnable
    implements Runnable {

  final EditActivity activity;
  final Runnable callback;

  NullSafeRunnable( EditActivity activity, Runnable callback ) {
    this.activity = activity;
    this.callback = callback;
  }

  @Override
  public void run() {
    activity.saveFailed = true;
    if( null != callback ) {
      callback.run();
    }
  }
}
