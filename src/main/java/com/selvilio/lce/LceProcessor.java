package com.selvilio.lce;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.apache.sanselan.common.IImageMetadata;

/**
 * This class provides a convenient wrapper for generating and displaying
 * local contrast and LUT representations on a bitmap. It also allows
 * saving the processed JPEG to disk.
 */
public class LceProcessor {

    // Executor service to use to execute asynchronous work
    private ExecutorService executor;

    // GPUImageFilter wrapper
    private final FilterHelper filterHelper;

    // Current (original) image bitmap which is displayed on the GPUImageView
    private Bitmap inputBitmap;

    // Local contrast estimate corresponding to the inputBitmap
    private Bitmap tonemapBitmap;

    // LUT contrast mapping corresponding to the inputBitmap
    private Bitmap lutBitmap;

    // User specified LUT intensity (0 to 100)
    float lutIntensity = 0;

    /**
     * @param executor ExecutorService or null (one is created when needed)
     * @param display GPUImageView
     */
    public LceProcessor(ExecutorService executor, GPUImageView display)
    {
        // A null executor is allowed. getExecutor creates a cached thread pool on first use.
        this.executor = executor;
        this.filterHelper = new FilterHelper(display);
    }

    /**
     * Renders a tonemapped (LCE/LUT) image in the background thread and issues
     * an optional callback.
     * @param image original source bitmap
     * @param handler optional
     * @param callback optional
     */
    public void processAsync(Bitmap image, Handler handler,
                             Runnable callback)
    {
        // The tonemap and LUT are generated on an executor thread, and the resulting bitmaps are
        // handed to the filter from that thread.
        execute(new ProcessBitmapTask(this, image, handler, callback));
    }

    /**
     * Updates the intensity of the LUT representation.
     * @param intensity from 0 (off) to 100 (on)
     */
    public void setIntensity(int intensity)
    {
        // The value is stored first so that later ProcessBitmapTask runs and processAndSave use
        // this intensity.
        lutIntensity = intensity;

        // Set the LUT bitmap
        Bitmap b = NdkUtil.getLutBitmap((float)intensity / 100);
        // intensity / 100 maps 0-100 onto 0.0-1.0, so 50 gives 0.5. A null LUT leaves the current
        // one in place.
        if (b != null)
        {
            // With recycle set, the filter's texture upload releases b, so b must not be reused.
            this.setLutBitmap(b, true);
        }
    }

    /**
     * Saves the currently displayed image to local storage.
     * @param filename to save to
     * @param metadata JPEG tags
     * @param quality of output
     * @param context Context
     * @param runnable optional runnable to execute when complete
     * @param handler optional handler to execute runnable
     * @return false if the displayed image could not be captured
     */
    public boolean saveProcessed(String filename, IImageMetadata metadata,
                                 int quality, Context context, Runnable runnable,
                                 Handler handler)
    {
        // This captures the view and runs the save task on this thread, while the file write is
        // handed to the executor. It returns false only if the capture is interrupted.
        return filterHelper.processSync(
                new CachedSaveTask(this, filename, metadata, quality, context, handler, runnable));
    }

    /**
     * Renders (synchronously) then saves to local storage using the specified
     * LCE image and intensity level selected by the user.
     * @param inputImage original source bitmap
     * @param lceImage to use for making the final LCE+LUT
     * @param recycleImages flag making function release local memory
     * @param filename to save to
     * @param metadata JPEG tags
     * @param quality of output
     * @param context Context
     * @param runnable optional runnable to execute when complete
     * @param handler optional handler to execute runnable
     */
    public void processAndSave(Bitmap inputImage, Bitmap lceImage,
                               boolean recycleImages, String filename,
                               IImageMetadata metadata, int quality,
                               Context context, Runnable runnable,
                               Handler handler)
    {
        // The LUT is regenerated from lutIntensity rather than reusing lutBitmap, which was handed
        // over for recycling. If any bitmap is null, the task never runs and the callback is not
        // posted.
        filterHelper.processAndDeliver(
                inputImage, lceImage, NdkUtil.getLutBitmap(lutIntensity / 100.0f),
                recycleImages, new LutSaveTask(this, filename, metadata,
                                               quality, context, handler, runnable));
    }

    /** @return existing Executor service or creates a new one if necessary */
    public ExecutorService getExecutor() {
        // The pool is created lazily and kept, so every later task shares it.
        if (this.executor == null) {
            this.executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /** Updates the image with the latest bitmap */
    public void setInputBitmap(Bitmap bitmap) {
        // Null or recycled bitmaps are ignored, and the previous image stays displayed.
        if (bitmap != null && !bitmap.isRecycled()) {
            this.inputBitmap = bitmap;
            this.filterHelper.setImage(this.inputBitmap);
            this.filterHelper.refresh();
        }
    }

    /**
     * Updates the local contrast tonemap bitmap.
     */
    public void setTonemapBitmap(Bitmap bitmap, boolean recycle) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.tonemapBitmap = bitmap;
            this.filterHelper.setTonemap(this.tonemapBitmap, recycle);
            this.filterHelper.refresh();
        }
    }

    /**
     * Updates the LUT contrast mapping bitmap.
     */
    public void setLutBitmap(Bitmap bitmap, boolean recycle) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.lutBitmap = bitmap;
            this.filterHelper.setLut(this.lutBitmap, recycle);
            this.filterHelper.refresh();
        }
    }

    /**
     * Invoke a runnable (image processing) on the executor for
     * asynchronous execution.
     */
    private void execute(Runnable r) {
        ExecutorService e = getExecutor();
        if (e != null) {
            e.execute(r);
        }
    }
}
