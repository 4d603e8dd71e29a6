package com.selvilio.lce;

import android.graphics.Bitmap;

/**
 * A runnable that carries a bitmap, set before it runs, for
 * post-process save callbacks.
 */
abstract class BitmapTask implements Runnable {

    /**
     * The bitmap is null until setBitmap is called. Subclasses treat null as nothing to save.
     */
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
