/*
 * Drives a GPUImageView and its single LutFilter, installing the filter only after an image, a
 * tonemap and a LUT have each been supplied, in any order. processSync hands the view's currently
 * rendered frame to a BitmapTask, while processAndDeliver renders the inputs through applyLut and
 * hands that result to the task instead.
 */
package com.selvilio.lce;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class FilterHelper {
    private final GPUImageView view;
    private final LutFilter filter;
    /**
     * These flags only ever go from false to true, so once all three are set, every later setter
     * call reinstalls the filter.
     */
    private Boolean imageReady = false;
    private Boolean tonemapReady = false;
    private Boolean lutReady = false;

    public FilterHelper(GPUImageView view) {
        this.view = view;
        this.filter = new LutFilter();
    }

    public void setImage(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.view.getGPUImage().deleteImage();
            this.view.getGPUImage().setImage(bitmap);
            imageReady = true;
            // Whichever setter completes the set installs the filter; for example, calling setLut,
            // then setImage, then setTonemap installs it during setTonemap.
            if (tonemapReady && lutReady) {
                this.view.setFilter(filter);
            }
        }
    }

    public void setTonemap(Bitmap bitmap, boolean recycle) {
        if (bitmap != null)
        {
            // LutFilter keeps this bitmap pending until its next draw, and recycles it then if
            // recycle is true.
            filter.setTonemap(bitmap, recycle);
            tonemapReady = true;
            if (imageReady && lutReady) {
                this.view.setFilter(filter);
            }
        }
    }

    public void setLut(Bitmap bitmap, boolean recycle) {
        if (bitmap != null)
        {
            filter.setLut(bitmap, recycle);
            lutReady = true;
            if (imageReady && tonemapReady) {
                this.view.setFilter(filter);
            }
        }
    }

    public void refresh() {
        if (this.view != null) {
            this.view.requestRender();
        }
    }

    /** Runs the task with the latest rendered scene */
    public boolean processSync(BitmapTask task)
    {
        Bitmap bitmap = null;

        // Capture the currently rendered bitmap from the view
        try {
            bitmap = this.view.capture();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted capture never runs the task, and false tells the caller that nothing
            // was saved.
            return false;
        }

        task.setBitmap(bitmap);
        task.run();
        return true;
    }

    /** Render, then run the task with the result */
    public void processAndDeliver(Bitmap input, Bitmap tone, Bitmap lut, boolean recycle, BitmapTask task)
    {
        // Sanity check
        if (input == null || tone == null || lut == null || task == null) {
            // The task is skipped silently here, so its callback never fires.
            return;
        }

        task.setBitmap(applyLut(input, tone, lut, recycle));
        task.run();
    }

    /** Renders the input with the tonemap and LUT applied, or returns null */
    public Bitmap applyLut(Bitmap input, Bitmap tone, Bitmap lut, boolean recycle) {

        Bitmap output = null;

        if (input != null && !input.isRecycled() && tone != null && lut != null)
        {
            // A separate GPUImage and LutFilter render offscreen, leaving the view's own filter
            // state untouched.
            GPUImage gpuImage = new GPUImage(view.getContext());

            gpuImage.setImage(input);

            LutFilter lutFilter = new LutFilter();
            lutFilter.setTonemap(tone, recycle);
            lutFilter.setLut(lut, recycle);

            gpuImage.setFilter(lutFilter);

            // A missing or recycled input leaves output null, and processAndDeliver still runs the
            // task with that null.
            output = gpuImage.getBitmapWithFilterApplied();
        }

        return output;
    }
}
