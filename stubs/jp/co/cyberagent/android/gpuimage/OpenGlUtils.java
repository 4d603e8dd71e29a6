// Stand-in for the GPU renderer's texture upload (OpenGlUtils): these machines have no GPU, so
// nothing is uploaded; it hands out texture ids and recycles the bitmap when asked.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class OpenGlUtils {

    private static int lastId = 0;

    public static synchronized int loadTexture(Bitmap bitmap, int usedId, boolean recycle) {
        if (recycle) {
            bitmap.recycle();
        }
        // New ids count up from 1, not from glGenTextures.
        return usedId != -1 ? usedId : ++lastId;
    }
}
