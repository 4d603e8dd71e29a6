/*
 * Robolectric tests of EditActivity's Save button under each stored save option. save() stores the
 * option, writes a 400x300 JPEG fixture with orientation 6, opens it through Photos.edit and
 * clicks Save. Each test then checks which path was taken: a direct save with no popup menu, a
 * menu, or a share chooser, and what ended up on disk. Other preferences, such as metadata
 * preservation, are set before save() so the activity reads them at start.
 */
package com.selvilio.lighteq;

import android.content.Context;
import android.media.ExifInterface;
import android.widget.PopupMenu;

import com.selvilio.common.AppPreferences;
import com.selvilio.common.AppPreferences.SaveOption;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class SaveOptionsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  /** Opens a 400x300 photo with the save option set and clicks Save. */
  EditActivity save( SaveOption option, File photo ) throws Exception {
    // The option is stored before the activity starts, so the click reads it.
    AppPreferences.setSaveOption( context, option );
    EditActivity activity = Photos.edit( Photos.jpeg( photo, 400, 300 ) );
    activity.saveButton.performClick();
    return activity;
  }

  @Test
  public void saveToNewPhotoSavesAtOnceWithoutExifWhenNotPreserved() throws Exception {
    AppPreferences.setPreserveMetadata( context, false );
    EditActivity activity = save( SaveOption.SaveOptionSaveToNewPhoto, folder.newFile( "photo.jpg" ) );

    assertNull( ShadowPopupMenu.getLatestPopupMenu() );
    // Saving to a new photo writes beside the original as photo~2.jpg and leaves the original in
    // place.
    File copy = new File( folder.getRoot(), "photo~2.jpg" );
    Photos.awaitSave( activity, copy );
    // The fixture's Make tag is missing from the copy, so no EXIF was carried over.
    assertNull( new ExifInterface( copy.getPath() ).getAttribute( ExifInterface.TAG_MAKE ) );
  }

  @Test
  public void replaceOriginalOverwritesAWritableJpeg() throws Exception {
    File photo = folder.newFile( "photo.jpg" );
    EditActivity activity = save( SaveOption.SaveOptionReplaceOriginal, photo );

    assertNull( ShadowPopupMenu.getLatestPopupMenu() );
    // The original file already exists, so awaitSave could return too early; this waits on
    // EditActivityTest.savedOnce instead.
    Photos.idleUntil( () -> EditActivityTest.savedOnce( activity ) );
    // The fixture's orientation 6 is reset to 1 in the replaced file.
    assertEquals( 1, new ExifInterface( photo.getPath() ).getAttributeInt( ExifInterface.TAG_ORIENTATION, 0 ) );
    // After replacing, the slider goes from the 50 it had when opened back to 0.
    assertEquals( 0, activity.lightSeek.getProgress() );
  }

  @Test
  public void replaceOriginalOfAPngFallsBackToTheMenuWithoutReplace() throws Exception {
    // The contents are JPEG, since Photos.jpeg wrote them, so the fallback comes from the .png
    // name alone.
    save( SaveOption.SaveOptionReplaceOriginal, folder.newFile( "photo.png" ) );

    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    assertTrue( shadowOf( menu ).isShowing() );
    assertNull( menu.getMenu().findItem( R.id.save_original ) );
    // Without Replace, two items remain.
    assertEquals( 2, menu.getMenu().size() );
  }

  @Test
  public void shareImageWritesTheCacheImageAndStartsTheChooser() throws Exception {
    EditActivity activity = save( SaveOption.SaveOptionShareImage, folder.newFile( "photo.jpg" ) );

    // The chooser waits until the background save has written the image.
    assertNull( shadowOf( activity ).peekNextStartedActivity() );
    // The share image always goes to images/image.jpg in the cache folder, whatever the photo is
    // named.
    File image = new File( activity.getCacheDir(), "images/image.jpg" );
    // peek leaves the intent in place for the getNextStartedActivity check below.
    Photos.idleUntil( () -> null != shadowOf( activity ).peekNextStartedActivity() );
    assertTrue( Files.size( image.toPath() ) > 0 );
    assertEquals( android.content.Intent.ACTION_CHOOSER, shadowOf( activity ).getNextStartedActivity().getAction() );
  }
}
