package com.selvilio.lce;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * This runnable generates an LCE tonemap and a LUT for the processor's
 * current intensity and displays them within the GPUImage.
 */
class ProcessBitmapTask implements Runnable
{
    // LCE processor API
    final LceProcessor processor;

    // Bitmap to process
    final Bitmap bitmap;

    // Optional handler to use to execute callback
    final Handler handler;

    // Optional completion runnable
    final Runnable callback;

    ProcessBitmapTask(LceProcessor processor, Bitmap bitmap,
                      Handler handler, Runnable callback) {

        this.processor = processor;
        this.bitmap = bitmap;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * Render a processed output in GPUImage
     */
    @Override
    public void run()
    {
        // Update the embedded gpuimage with a tonemap corresponding to the input image
        Bitmap lceBitmap = NdkUtil.getLceBitmap(this.bitmap);
        // A null tonemap keeps the previous one. recycle=true hands the bitmap to the filter,
        // which releases it at upload.
        if (lceBitmap != null) {
            this.processor.setTonemapBitmap(lceBitmap, true);
        }

        // Update the display bitmap with a LUT corresponding to the user specified intensity
        Bitmap lutBitmap = NdkUtil.getLutBitmap(this.processor.lutIntensity / 100.0f);
        // lutIntensity is read when the task runs, so the latest setIntensity value is used.
        if (lutBitmap != null) {
            this.processor.setLutBitmap(lutBitmap, true);
        }

        // The callback is posted even if either native call returned null.
        if (this.handler != null && this.callback != null) {
            this.handler.post(this.callback);
        }
    }
}
