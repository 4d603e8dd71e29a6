// Stand-in for the GPU renderer (GPUImage): these machines have no GPU. It holds the image and the
// filter, runs the filter's set-up and per-frame calls, and "renders" a plain copy of the image.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    public enum ScaleType { CENTER_INSIDE }

    private Bitmap image;
    private GPUImageFilter filter;
    private boolean filterReady;

    /**
     * The context is ignored here, while GPUImage's constructor throws IllegalStateException when
     * the device lacks OpenGL ES 2.0.
     */
    public GPUImage(Context context) {
    }

    /** Sets the image to render. */
    public synchronized void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    /** Deletes the image. */
    public synchronized void deleteImage() {
        image = null;
    }

    public synchronized void setFilter(GPUImageFilter filter) {
        if (filter != this.filter) {
            this.filter = filter;
            filterReady = false;
        }
    }

    /** Renders: a new copy of the image, or null without one. */
    public synchronized Bitmap getBitmapWithFilterApplied() {
        if (filter != null) {
            if (!filterReady) {
                filter.onInit();
                filterReady = true;
            }
            filter.onDrawArraysPre();
        }
        return image == null ? null : image.copy(Bitmap.Config.ARGB_8888, true);
    }
}
