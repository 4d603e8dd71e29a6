/*
 * Executor task that carries a save's path, metadata, size divisor and completion callback into
 * EditActivity.saveWithScale.
 */
package com.selvilio.lighteq;

import org.apache.sanselan.common.IImageMetadata;

/**
 * Runs a save on the executor, at full size.
 */
class ImageMetadataRunnable
    implements Runnable {

  final EditActivity activity;
  final String path;
  final IImageMetadata metadata;
  final Runnable callback;
  /**
   * Divisor passed to saveWithScale: 1 here, and ScaledMetadataRunnable doubles the factor it is
   * given.
   */
  int reductionFactor = 1;

  ImageMetadataRunnable( EditActivity activity, String path, IImageMetadata metadata, Runnable callback ) {
    this.activity = activity;
    this.path = path;
    this.metadata = metadata;
    this.callback = callback;
  }

  @Override
  public void run() {
    activity.saveWithScale( path, metadata, reductionFactor, callback );
  }
}
