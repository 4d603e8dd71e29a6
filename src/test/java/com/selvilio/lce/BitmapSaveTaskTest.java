/*
 * Runs BitmapSaveTask synchronously on the test thread against files in a temporary folder,
 * checking JPEG quality handling, file handle cleanup, and the replacement of an existing file
 * with a callback posted to the main looper.
 */
package com.selvilio.lce;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.selvilio.lighteq.Photos;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BitmapSaveTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Calls run directly on this thread with no handler or callback, then returns the written
     * bytes for comparison.
     */
    private byte[] save(Bitmap bitmap, String name, int quality) throws Exception {
        File file = new File(folder.getRoot(), name);
        new BitmapSaveTask(file.getPath(), quality, bitmap, false, null, context, null, null).run();
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void outOfRangeQualityFallsBackTo75() throws Exception {
        // Byte equality works as the check because the same bitmap at the same quality gives the
        // same JPEG bytes.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));

        byte[] at75 = save(bitmap, "75.jpg", 75);
        // 40 and 120 must both give exactly the bytes of 75, while 100 is accepted and so differs.
        assertArrayEquals(at75, save(bitmap, "40.jpg", 40));
        assertArrayEquals(at75, save(bitmap, "120.jpg", 120));
        assertFalse(java.util.Arrays.equals(at75, save(bitmap, "100.jpg", 100)));
    }

    @Test
    public void saveClosesTheFileItWrites() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The first save is a warm-up, so one-time opens are in the baseline before counting.
        save(bitmap, "first.jpg", 90);
        int open = Photos.openFiles();
        save(bitmap, "second.jpg", 90);
        assertTrue(Photos.openFiles() <= open);
    }

    @Test
    public void existingFileIsReplacedThroughATempFile() throws Exception {
        File file = folder.newFile("photo.jpg");
        // Three non-image bytes make the replacement visible: afterwards the file must decode as
        // the 40-wide bitmap.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        AtomicBoolean done = new AtomicBoolean();

        new BitmapSaveTask(file.getPath(), 90, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), true, null,
                           context, new Handler(Looper.getMainLooper()), () -> done.set(true)).run();
        assertEquals(40, BitmapFactory.decodeFile(file.getPath()).getWidth());
        // No .temp sibling may remain once the swap is done.
        assertFalse(new File(file.getPath() + ".temp").exists());
        // The callback is posted to the main looper, not run inline, so it fires only when the
        // looper idles.
        assertFalse(done.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.get());
    }
}
