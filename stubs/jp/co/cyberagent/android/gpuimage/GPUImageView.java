// Stand-in for the GPU renderer's view (GPUImageView): these machines have no GPU. It shows what
// its GPUImage renders in a plain child ImageView, updated on the UI thread only.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class GPUImageView extends FrameLayout {

    private final GPUImage gpuImage;
    private final ImageView imageView;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(context);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
        requestRender();
    }

    /** Requests a render. */
    public void requestRender() {
        post(() -> imageView.setImageBitmap(gpuImage.getBitmapWithFilterApplied()));
    }

    /** Captures what the view renders. */
    public android.graphics.Bitmap capture() throws InterruptedException {
        // This renders at the image's size at once, while GPUImageView's capture reads the drawn
        // pixels back at the view's measured size.
        return gpuImage.getBitmapWithFilterApplied();
    }
}
