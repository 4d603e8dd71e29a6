package com.selvilio.lce;

import android.graphics.Bitmap;

/**
 * This class contains Java <-> C++ Native Development Kit (NDK) wrappers for
 * processing bitmaps.
 */
public class NdkUtil {

    static {
        // Loads libndkUtil.so when the class is first initialized. If the library is missing,
        // UnsatisfiedLinkError is thrown before any native method can run.
        System.loadLibrary("ndkUtil");
    }

    /**
     * Generates a tonemap bitmap from an input bitmap. Tonemap pixels
     * encode local contrast estimates for the input image pixels.
     * @param bmInput input bitmap
     * @return contrast estimate bitmap
     */
    public static native Bitmap getLceBitmap(Bitmap bmInput);

    /**
     * Generates a color LUT. Per-pixel interpolated tonemap values can be
     * used together with this LUT to map RGB pixel values, allowing
     * before/after examples of LCE to be approximated on a preview bitmap.
     * @param value tonemap morphing value from 0.0 (off) to 1.0 (on)
     * @return color LUT bitmap
     */
    public static native Bitmap getLutBitmap(float value);
}
