/*
 * Drives EditActivity under Robolectric on JPEGs written into a temporary folder: the
 * missing-photo exit, the rotated preview, the slider and hold-to-compare controls, and the three
 * save paths plus one that fails. Background work is awaited by handing Photos.idleUntil a
 * condition or Photos.awaitSave the expected file, and results are read from files, EXIF tags, the
 * rating flag and toasts.
 */
package com.selvilio.lighteq;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.selvilio.lce.LutFilter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class EditActivityTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static void touch( View view, int action, float x ) {
    // Both times are equal and y is fixed at 10; only action and x change.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent( MotionEvent.obtain( now, now, action, x, 10, 0 ) );
  }

  static int shownImage( View button ) {
    // Resource id the current drawable was built from, so the on and off icons compare by id.
    return shadowOf( ( (android.widget.ImageButton) button ).getDrawable() ).getCreatedFromResId();
  }

  /** Clicks an item of the save menu that the save button opened. */
  static void saveMenu( EditActivity activity, int itemId ) {
    activity.saveButton.performClick();
    // This relies on the save option being unset, which reads as the prompt.
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    // Calling the item listener with the found item acts as the tap.
    shadowOf( menu ).getOnMenuItemClickListener().onMenuItemClick( menu.getMenu().findItem( itemId ) );
  }

  static boolean savedOnce( Context context ) {
    // The flag SaveResultCallback sets after a successful save; false if it was never written.
    return RatingPromptTest.prompt().getBoolean( "savedOnce", false );
  }

  static ExifInterface exif( File file ) throws Exception {
    return new ExifInterface( file.getPath() );
  }

  @Test
  public void finishesWithoutAPhoto() {
    // No intent extra reaches the screen, so it must finish itself.
    assertTrue( Robolectric.buildActivity( EditActivity.class ).setup().get().isFinishing() );
  }

  @Test
  public void previewsTheRotatedPhotoWithTheEffectAtFifty() throws Exception {
    EditActivity activity = Photos.edit( Photos.jpeg( folder.newFile( "photo.jpg" ), 400, 300 ) );

    BitmapDrawable preview = (BitmapDrawable) activity.originalImageView.getDrawable();
    // The 400x300 JPEG previews 300 wide and 400 tall, so the pixels are shown turned a quarter
    // turn.
    assertEquals( 300, preview.getBitmap().getWidth() );
    assertEquals( 400, preview.getBitmap().getHeight() );
    assertTrue( Photos.shown( activity.saveButton ) );
    assertEquals( 50, activity.lightSeek.getProgress() );
    // Slider at 50, Save shown and the bar hidden all mean ImageLoadRunnable's completion runnable
    // has run.
    assertFalse( Photos.shown( activity.loadingBar ) );
    // The native tonemap and LUT and the image are all on the view: the filter is installed.
    assertTrue( ReflectionHelpers.getField( activity.gpuImageView.getGPUImage(), "filter" ) instanceof LutFilter );
  }

  @Test
  public void sliderAndShowOriginalControls() throws Exception {
    EditActivity activity = Photos.edit( Photos.jpeg( folder.newFile( "photo.jpg" ), 400, 300 ) );

    activity.lightSeek.setProgress( 70 );
    assertEquals( "70", activity.seekbarValue.getText().toString() );

    // A quick second release of the slider animates it back to 50.
    touch( activity.lightSeek, MotionEvent.ACTION_DOWN, 1 );
    touch( activity.lightSeek, MotionEvent.ACTION_UP, 1 );
    touch( activity.lightSeek, MotionEvent.ACTION_DOWN, 1 );
    touch( activity.lightSeek, MotionEvent.ACTION_UP, 1 );
    // The touches at x = 1 press near the left end, so right after them progress is below 50 until
    // the animation brings it back.
    assertTrue( activity.lightSeek.getProgress() < 50 );
    Photos.idleUntil( () -> 50 == activity.lightSeek.getProgress() );

    touch( activity.showOriginalButton, MotionEvent.ACTION_DOWN, 1 );
    assertTrue( Photos.shown( activity.originalPrompt ) );
    assertEquals( R.drawable.show_original_on, shownImage( activity.showOriginalButton ) );
    touch( activity.showOriginalButton, MotionEvent.ACTION_UP, 1 );
    assertEquals( R.drawable.show_original_off, shownImage( activity.showOriginalButton ) );
  }

  @Test
  public void saveToNewPhotoKeepsTheExifAndNumbersTheCopies() throws Exception {
    File photo = Photos.jpeg( folder.newFile( "photo.jpg" ), 400, 300 );
    EditActivity activity = Photos.edit( photo );

    // Copies are numbered beside the source: photo~2.jpg, then photo~3.jpg.
    File copy = new File( folder.getRoot(), "photo~2.jpg" );
    saveMenu( activity, R.id.save_new );
    Photos.awaitSave( activity, copy );
    assertFalse( activity.saveFailed );
    // Tags carry over, while orientation resets to 1 and width is 300 because the pixels are
    // stored rotated.
    assertEquals( "TestMake", exif( copy ).getAttribute( ExifInterface.TAG_MAKE ) );
    assertEquals( 1, exif( copy ).getAttributeInt( ExifInterface.TAG_ORIENTATION, 0 ) );
    assertEquals( 300, exif( copy ).getAttributeInt( ExifInterface.TAG_IMAGE_WIDTH, 0 ) );
    assertTrue( savedOnce( activity ) );

    File next = new File( folder.getRoot(), "photo~3.jpg" );
    saveMenu( activity, R.id.save_new );
    Photos.awaitSave( activity, next );
    assertEquals( 1, exif( next ).getAttributeInt( ExifInterface.TAG_ORIENTATION, 0 ) );
  }

  @Test
  public void replaceOriginalOverwritesALargePhotoAndReloadsIt() throws Exception {
    // Larger than the preview, so the save takes the full-size path through the native tonemap.
    File photo = Photos.jpeg( folder.newFile( "photo.jpg" ), 1200, 900 );
    EditActivity activity = Photos.edit( photo );

    saveMenu( activity, R.id.save_original );
    Photos.idleUntil( () -> savedOnce( activity ) );
    // The original is rewritten in place with the rotated size, 900 wide from the 1200x900 source.
    assertEquals( 1, exif( photo ).getAttributeInt( ExifInterface.TAG_ORIENTATION, 0 ) );
    assertEquals( "TestMake", exif( photo ).getAttribute( ExifInterface.TAG_MAKE ) );
    assertEquals( 900, exif( photo ).getAttributeInt( ExifInterface.TAG_IMAGE_WIDTH, 0 ) );
    assertEquals( 0, activity.lightSeek.getProgress() );
    // Only the photo remains: no copy or temporary file is left.
    assertEquals( 1, folder.getRoot().list().length );
  }

  @Test
  public void shareWritesTheCacheImageAndOffersItThroughTheProvider() throws Exception {
    EditActivity activity = Photos.edit( Photos.jpeg( folder.newFile( "photo.jpg" ), 400, 300 ) );

    saveMenu( activity, R.id.save_share );
    // The chooser waits until the background save has written the image.
    assertNull( shadowOf( activity ).peekNextStartedActivity() );
    File image = new File( activity.getCacheDir(), "images/image.jpg" );
    Photos.idleUntil( () -> null != shadowOf( activity ).peekNextStartedActivity() );
    // The chooser starts only after the write, so the cache file is non-empty by then.
    assertTrue( image.length() > 0 );

    Intent chooser = shadowOf( activity ).getNextStartedActivity();
    assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
    // The send intent's stream is the provider's content Uri for the cached image.
    Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
    assertEquals( Uri.parse( "content://com.selvilio.lighteq.provider/images/image.jpg" ),
                  send.getParcelableExtra( Intent.EXTRA_STREAM ) );
  }

  @Test
  public void aPhotoThatIsGoneFailsToSave() throws Exception {
    File photo = Photos.jpeg( folder.newFile( "photo.jpg" ), 400, 300 );
    EditActivity activity = Photos.edit( photo );
    // Deleting the source after it loaded makes the later save fail.
    assertTrue( photo.delete() );

    saveMenu( activity, R.id.save_new );
    Photos.idleUntil( () -> activity.saveFailed && null == activity.savingDialog );
    assertEquals( 0, folder.getRoot().list().length );
    assertEquals( "The photo could not be saved", ShadowToast.getTextOfLatestToast() );
    // A failed save must not count toward the rating prompt.
    assertFalse( savedOnce( activity ) );
  }
}
