/*
 * End-to-end checks of the home screen under Robolectric: the application class in use, the three
 * button labels, the pick-then-edit flow with the picked Uri handed over as a string extra, and
 * the Info and Legal launches.
 */
package com.selvilio.lighteq;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.selvilio.Application.ACDApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class AppTest {

  @Test
  public void startsOnTheHomeScreenWithItsThreeButtons() {
    MainActivity activity = Robolectric.setupActivity( MainActivity.class );

    assertTrue( RuntimeEnvironment.getApplication() instanceof ACDApplication );
    assertEquals( "Open photo", ( (Button) activity.findViewById( R.id.main_open_photo ) ).getText().toString() );
    assertEquals( "Info", ( (Button) activity.findViewById( R.id.main_info ) ).getText().toString() );
    assertEquals( "Legal", ( (Button) activity.findViewById( R.id.main_legal ) ).getText().toString() );
  }

  @Test
  public void openPhotoPicksAnImageAndEditsThePickedOne() {
    MainActivity activity = Robolectric.setupActivity( MainActivity.class );
    // performClick runs MainClickListener, so the shadow records the picker intent instead of
    // showing a picker.
    activity.findViewById( R.id.main_open_photo ).performClick();

    // Started for result, so it appears in the for-result queue, not the plain one.
    Intent pick = shadowOf( activity ).getNextStartedActivityForResult().intent;
    assertEquals( Intent.ACTION_GET_CONTENT, pick.getAction() );
    assertEquals( "image/*", pick.getType() );

    Uri photo = Uri.parse( "file:///sdcard/photo.jpg" );
    // Feeding RESULT_OK with data back goes through MainActivity.onActivityResult, which must
    // start the edit screen.
    shadowOf( activity ).receiveResult( pick, Activity.RESULT_OK, new Intent().setData( photo ) );
    Intent edit = shadowOf( activity ).getNextStartedActivity();
    assertEquals( EditActivity.class.getName(), edit.getComponent().getClassName() );
    // The extra must equal the Uri's string form exactly.
    assertEquals( photo.toString(), edit.getStringExtra( "SelectedImageItem" ) );
  }

  @Test
  public void infoAndLegalOpenTheirScreens() {
    MainActivity activity = Robolectric.setupActivity( MainActivity.class );
    activity.findViewById( R.id.main_info ).performClick();
    // getNextStartedActivity consumes the entry, so the Legal check sees only its own launch.
    assertEquals( InfoActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
    activity.findViewById( R.id.main_legal ).performClick();
    assertEquals( LegalActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
  }
}
