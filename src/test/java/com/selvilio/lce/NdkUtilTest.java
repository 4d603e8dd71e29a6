/*
 * Checks the native lookup table and tonemap helpers by reading the alpha channel of their output,
 * where both keep their values.
 */
package com.selvilio.lce;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NdkUtilTest {

    static int alpha(Bitmap bitmap, int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void lutMorphsFromIdentityToDoubledLocalContrast() {
        // At 0 the table is the identity along x: the value at (x, y) is x whatever y is, so (200,
        // 100) gives 200.
        Bitmap off = NdkUtil.getLutBitmap(0f);
        assertEquals(256, off.getWidth());
        assertEquals(256, off.getHeight());
        assertEquals(0, alpha(off, 0, 255));
        assertEquals(200, alpha(off, 200, 100));
        assertEquals(255, alpha(off, 255, 0));

        // At 1 the values match 2x − y clamped to 0..255: (200, 100) gives 300, clamped to 255;
        // (100, 150) gives 50; (10, 200) gives −180, clamped to 0.
        Bitmap on = NdkUtil.getLutBitmap(1f);
        assertEquals(255, alpha(on, 200, 100));
        assertEquals(50, alpha(on, 100, 150));
        assertEquals(128, alpha(on, 128, 128));
        assertEquals(0, alpha(on, 10, 200));

        int half = alpha(NdkUtil.getLutBitmap(0.5f), 100, 150);
        // Half intensity must lie strictly between the identity's 100 and the full effect's 50.
        assertTrue(half > 50 && half < 100);
    }

    @Test
    public void tonemapIsTheLocalMeanLuminance() {
        // Left half black and right half white, uniform down each column, so only x affects the
        // mean.
        Bitmap input = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        input.eraseColor(Color.BLACK);
        for (int x = 32; x < 64; x++) {
            for (int y = 0; y < 32; y++) {
                input.setPixel(x, y, Color.WHITE);
            }
        }

        Bitmap tonemap = NdkUtil.getLceBitmap(input);
        assertEquals(64, tonemap.getWidth());
        assertEquals(32, tonemap.getHeight());
        assertEquals(0, alpha(tonemap, 0, 16));
        assertEquals(255, alpha(tonemap, 63, 16));
        // Radius 4: at x = 32 the window holds 4 black and 5 white columns.
        assertEquals(Math.round(255 * 5 / 9f), alpha(tonemap, 32, 0));
        // A null bitmap gives null rather than an exception.
        assertNull(NdkUtil.getLceBitmap(null));
    }
}
