/*
 * Same save task with a larger divisor: a given factor of 1 becomes 2, and 2 becomes 4.
 */
package com.selvilio.lighteq;

import org.apache.sanselan.common.IImageMetadata;

/**
 * Retries a save that ran out of memory at half the size of the last try.
 */
class ScaledMetadataRunnable
    extends ImageMetadataRunnable {

  ScaledMetadataRunnable( EditActivity activity, String path, IImageMetadata metadata,
                          int reductionFactor, Runnable callback ) {
    super( activity, path, metadata, callback );
    // Set after super, which starts the field at 1.
    this.reductionFactor = reductionFactor * 2;
  }
}
