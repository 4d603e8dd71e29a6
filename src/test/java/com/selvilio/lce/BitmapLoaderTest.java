/*
 * Exercises BitmapLoader.loadSampledBitmap on JPEGs that Photos.jpeg writes into a temporary
 * folder: fitting within a square bound, stream cleanup, a disabled bound and a missing file.
 */
package com.selvilio.lce;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.selvilio.lighteq.Photos;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uses the same bound for width and height, so the longer side decides the scale.
     */
    private Bitmap load(String name, int width, int height, int bound) throws Exception {
        Uri uri = Uri.fromFile(Photos.jpeg(folder.newFile(name), width, height));
        return BitmapLoader.loadSampledBitmap(context, uri, bound, bound);
    }

    @Test
    public void fitsWithinTheBoundsKeepingTheAspectRatio() throws Exception {
        Bitmap wide = load("wide.jpg", 400, 300, 100);
        // 400x300 into a bound of 100 scales by 100/400, giving 100x75; the tall case mirrors this
        // to 75x100.
        assertEquals(100, wide.getWidth());
        assertEquals(75, wide.getHeight());

        Bitmap tall = load("tall.jpg", 300, 400, 100);
        assertEquals(75, tall.getWidth());
        assertEquals(100, tall.getHeight());
    }

    @Test
    public void loadingClosesTheStreamsItOpens() throws Exception {
        Uri uri = Uri.fromFile(Photos.jpeg(folder.newFile("photo.jpg"), 400, 300));
        // A first load before counting keeps one-time opens out of the baseline; the second load
        // must add no open file.
        BitmapLoader.loadSampledBitmap(context, uri, 100, 100);
        int open = Photos.openFiles();
        BitmapLoader.loadSampledBitmap(context, uri, 100, 100);
        assertTrue(Photos.openFiles() <= open);
    }

    @Test
    public void nonPositiveBoundDecodesFullSize() throws Exception {
        // A bound of 0 means no sampling, so the 400x300 source comes back unchanged.
        Bitmap full = load("full.jpg", 400, 300, 0);
        assertEquals(400, full.getWidth());
        assertEquals(300, full.getHeight());
    }

    @Test
    public void unreadableUriGivesNull() {
        // The file is never created, so opening it fails and the loader must return null instead
        // of throwing.
        assertNull(BitmapLoader.loadSampledBitmap(context, Uri.fromFile(new File(folder.getRoot(), "gone.jpg")), 100, 100));
    }
}
