/*
 * Shared helpers for the Robolectric tests: they write JPEG fixtures with known EXIF tags, open
 * them in EditActivity, and poll the main looper while the activity's background threads work. A
 * test usually calls jpeg to write a photo into its temporary folder, then edit to launch
 * EditActivity and wait for the slider, then triggers a save and waits with awaitSave or
 * idleUntil. Every wait goes through idleUntil, which fails the test with an assertion after 3000
 * rounds of at least 10 ms each, 30 seconds or more.
 */
package com.selvilio.lighteq;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test photos and the waits for the app's background work.
 */
public final class Photos {

  /** Writes a width x height JPEG, dark left and light right, with EXIF orientation 6 and Make. */
  public static File jpeg( File file, int width, int height, int byteOrder, String make ) throws Exception {
    BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
    for( int y = 0; y < height; y++ ) {
      for( int x = 0; x < width; x++ ) {
        // The split uses integer division: for width 40, columns 0 to 19 are dark 0x303030 and
        // columns 20 to 39 are light 0xD0D0D0.
        image.setRGB( x, y, x < width / 2 ? 0x303030 : 0xD0D0D0 );
      }
    }
    // ImageIO writes the JPEG with no EXIF. The lossless rewrite below then adds the EXIF segment
    // without encoding the pixels again.
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    ImageIO.write( image, "jpg", plain );

    TiffOutputSet exif = new TiffOutputSet( byteOrder );
    TiffOutputDirectory root = exif.getOrCreateRootDirectory();
    // An ASCII field needs a closing NUL, and its count includes it, so "TestMake" gives 9 bytes.
    byte[] ascii = ( make + "\0" ).getBytes( "US-ASCII" );
    root.add( new TiffOutputField( TiffConstants.TIFF_TAG_MAKE, TiffConstants.FIELD_TYPE_ASCII, ascii.length, ascii ) );
    // EXIF orientation 6 means the stored image is rotated 90 degrees clockwise for display. The
    // write tests check that a save brings it back to 1.
    root.add( TiffOutputField.create( TiffConstants.TIFF_TAG_ORIENTATION, byteOrder, Integer.valueOf( 6 ) ) );
    // try-with-resources closes the file even when the rewrite throws, so this helper leaves no
    // descriptor open to skew openFiles.
    try( OutputStream out = new FileOutputStream( file ) ) {
      new ExifRewriter().updateExifMetadataLossless( plain.toByteArray(), out, exif );
    }
    return file;
  }

  public static File jpeg( File file, int width, int height ) throws Exception {
    return jpeg( file, width, height, TiffConstants.BYTE_ORDER_INTEL, "TestMake" );
  }

  /** Runs the main looper until the condition holds, while background threads work. */
  public static void idleUntil( BooleanSupplier condition ) throws InterruptedException {
    // The condition is checked before each round, so one that is already true returns at once.
    // Each round runs the tasks posted to the main thread, then sleeps so background threads can
    // progress.
    for( int i = 0; i < 3000 && !condition.getAsBoolean(); i++ ) {
      shadowOf( android.os.Looper.getMainLooper() ).idle();
      Thread.sleep( 10 );
    }
    // Checking again here turns a timeout into an assertion failure rather than a silent return.
    assertTrue( condition.getAsBoolean() );
  }

  /** Opens the photo in EditActivity and waits for its processing and the slider's animation. */
  public static EditActivity edit( File photo ) throws InterruptedException {
    return edit( new Intent().putExtra( "SelectedImageItem", Uri.fromFile( photo ).toString() ) );
  }

  public static EditActivity edit( Intent intent ) throws InterruptedException {
    // FileProvider keeps its roots across tests, while each test has a cache folder of its own.
    ( (java.util.Map<?, ?>) ReflectionHelpers.getStaticField( FileProvider.class, "sCache" ) ).clear();
    EditActivity activity = Robolectric.buildActivity( EditActivity.class, intent ).setup().get();
    // Both conditions must hold. A photo whose processing never enables the slider makes this fail
    // after the timeout.
    idleUntil( () -> activity.lightSeek.isEnabled() && 50 == activity.lightSeek.getProgress() );
    return activity;
  }

  /** Waits for a save to end, with its callback run on the UI thread. */
  public static void awaitSave( EditActivity activity, File file ) throws InterruptedException {
    // The file alone is not enough; savingDialog must also be back to null. A failed save ends the
    // wait too, so callers must check saveFailed themselves when it matters.
    idleUntil( () -> activity.saveFailed || ( file.exists() && null == activity.savingDialog ) );
  }

  /** The files this process has open: a stream left open shows as one more. */
  public static int openFiles() {
    // procfs lists one entry per open descriptor. Where /proc is missing, list() gives null and
    // this throws a NullPointerException.
    return new File( "/proc/self/fd" ).list().length;
  }

  static boolean shown( View view ) {
    // INVISIBLE and GONE both count as not shown.
    return View.VISIBLE == view.getVisibility();
  }
}
