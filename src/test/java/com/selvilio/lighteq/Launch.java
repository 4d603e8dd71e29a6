/*
 * Runs as a single Robolectric test so the app can be tried from the command line; its output is
 * plain text on standard out, not assertions.
 */
package com.selvilio.lighteq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (mvn -B -q test -Dtest=Launch -Dphoto=photo.jpg): boots the app as
 * Android would, answers Open photo's pick with the photo as a gallery app would, and prints what
 * the edit screen shows. Without -Dphoto it prints the home screen's buttons.
 */
@RunWith( RobolectricTestRunner.class )
public class Launch {

  @Test
  public void start() throws Exception {
    MainActivity main = Robolectric.setupActivity( MainActivity.class );
    // Null falls to the home-screen summary, which returns before any picker is started.
    String photo = System.getProperty( "photo" );
    if( null == photo ) {
      System.out.println( "Home screen: "
          + ( (Button) main.findViewById( R.id.main_open_photo ) ).getText() + " | "
          + ( (Button) main.findViewById( R.id.main_info ) ).getText() + " | "
          + ( (Button) main.findViewById( R.id.main_legal ) ).getText() );
      return;
    }

    main.findViewById( R.id.main_open_photo ).performClick();
    Intent pick = shadowOf( main ).getNextStartedActivityForResult().intent;
    // The path is made absolute so the file Uri does not depend on how the path was given.
    Uri picked = Uri.fromFile( new File( photo ).getAbsoluteFile() );
    shadowOf( main ).receiveResult( pick, Activity.RESULT_OK, new Intent().setData( picked ) );
    // The edit screen is built from the very intent MainActivity started, so the Uri extra is
    // exercised as passed.
    EditActivity edit = Photos.edit( shadowOf( main ).getNextStartedActivity() );

    BitmapDrawable shown = (BitmapDrawable) edit.originalImageView.getDrawable();
    // Width and height are taken after any rotation the edit screen applied to the preview.
    System.out.println( "Edit screen: photo " + shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight()
        + ", slider " + edit.lightSeek.getProgress()
        + ", Save " + ( Photos.shown( edit.saveButton ) ? "visible" : "hidden" ) );
  }
}
