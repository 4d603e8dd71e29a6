package com.selvilio.lce;

import android.content.Context;
import android.os.Handler;

import org.apache.sanselan.common.IImageMetadata;

/**
 * This class saves a rendered LCE+LUT bitmap as a JPEG.
 */
class LutSaveTask extends BitmapTask {

    /**
     * This supplies the executor on which the file write runs.
     */
    final LceProcessor processor;

    // JPEG file which will receive the output (parent directories are created)
    final String path;

    // Metadata tags to attach to the JPEG
    final IImageMetadata metadata;

    // JPEG output compression level (a size/quality tradeoff)
    final int quality;

    // Context for the media scanner
    final Context context;

    // Optional handler to use for thread-safe callbacks into the UI thread
    final Handler handler;

    // Optional runnable to invoke into the UI thread
    final Runnable callback;

    /**
     * @param path destination for the processed bitmap
     * @param metadata to attach to the completed jpeg
     * @param quality JPEG compression level
     * @param context Context for the media scanner
     * @param handler for operating on the UI thread
     * @param callback to run after completion
     */
    LutSaveTask(LceProcessor processor, String path, IImageMetadata metadata,
                int quality, Context context, Handler handler,
                Runnable callback) {

        // Make references to incoming parameters
        this.processor = processor;
        this.path = path;
        this.metadata = metadata;
        this.quality = quality;
        this.context = context;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * Saves the bitmap rendered by applyLut with recycling on. The write runs on the processor's
     * executor, so this returns before the file exists.
     */
    @Override
    public void run() {
        // Do nothing if the rendered bitmap is invalid
        if (this.getBitmap() == null)
        {
            // applyLut returns null for a null or recycled input. The task then ends without
            // posting the callback.
            return;
        }

        // Save the bitmap, recycling it afterwards
        BitmapLoader.saveBitmap(this.getBitmap(), this.path,
                true, this.metadata, this.quality, this.context,
                this.handler, this.callback, this.processor.getExecutor());
    }
}
