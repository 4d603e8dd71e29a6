package com.selvilio.lce;

import android.content.Context;
import android.os.Handler;

import org.apache.sanselan.common.IImageMetadata;

/**
 * This class saves the bitmap captured from the GPUImage view as a JPEG
 * to the specified file path with the requested JPEG quality.
 */
class CachedSaveTask extends BitmapTask {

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
    CachedSaveTask(LceProcessor processor, String path, IImageMetadata metadata,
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
     * Hands the captured bitmap to saveBitmap with recycling on. The write runs on the processor's
     * executor, so this returns before the file exists.
     */
    @Override
    public void run() {

        // Do nothing if the displayed bitmap is invalid
        if (this.getBitmap() == null) {
            // With no captured bitmap, the task stops without posting the callback. saveBitmap, by
            // contrast, posts it for an unusable bitmap.
            return;
        }

        // Save the bitmap, recycling it afterwards
        BitmapLoader.saveBitmap(this.getBitmap(), this.path,
                true, this.metadata, this.quality, this.context,
                this.handler, this.callback, this.processor.getExecutor());
    }
}
