/*
 * Robolectric tests of the rating prompt that MainActivity may show on start. The prompt is driven
 * by preferences the tests preset and read back: savedOnce, numOfAccess, disabled and
 * versionNumber, in the file named after the package. Helpers set that state, start MainActivity,
 * take the dialog ShadowDialog recorded, click its buttons, and run the main looper so the
 * listeners fire. The tests only reach the prompt if MainActivity reads these same keys from that
 * same file.
 */
package com.selvilio.lighteq;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class RatingPromptTest {

  static SharedPreferences prompt() {
    Context context = RuntimeEnvironment.getApplication();
    // commit() calls on this object write synchronously, so the next activity start sees the
    // values.
    return context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
  }

  /** Starts the main screen; returns the rating prompt when this start showed it. */
  static AlertDialog start() {
    // ShadowDialog keeps the latest dialog across starts. Resetting first means the result below
    // comes from this start alone.
    ShadowDialog.reset();
    Robolectric.setupActivity( MainActivity.class );
    Dialog shown = ShadowDialog.getLatestDialog();
    // A dialog that was dismissed or never shown counts as no prompt.
    return null != shown && shown.isShowing() ? (AlertDialog) shown : null;
  }

  /** The fifth start after a save: the prompt, rated. */
  static AlertDialog rated( float stars ) {
    // This is the state one start before the prompt appears: a save has happened and four starts
    // are counted, so the start below is the fifth and shows it.
    prompt().edit().putBoolean( "savedOnce", true ).putInt( "numOfAccess", 4 ).commit();
    // If no prompt shows, start() gives null and the next line throws a NullPointerException.
    AlertDialog dialog = start();
    ( (RatingBar) dialog.findViewById( R.id.ratingBar ) ).setRating( stars );
    return dialog;
  }

  /** Clicks a dialog button; the dialog hands the click on through the main looper. */
  static void click( AlertDialog dialog, int button ) {
    dialog.getButton( button ).performClick();
    // Without idling, the listener would not yet have run when the caller checks intents or
    // preferences.
    shadowOf( Looper.getMainLooper() ).idle();
  }

  @Test
  public void showsFromTheFifthStartOnlyAfterASave() {
    // Without a save the prompt never shows, even when the count passes five.
    for( int i = 0; i < 5; i++ ) {
      assertNull( start() );
    }

    // clear() drops the count from the loop above, so counting starts from nothing with only
    // savedOnce set. Starts one to four show nothing and the fifth shows the prompt.
    prompt().edit().clear().putBoolean( "savedOnce", true ).commit();
    for( int i = 0; i < 4; i++ ) {
      assertNull( start() );
    }
    assertTrue( null != start() );
  }

  @Test
  public void okAtFiveStarsOpensTheStoreAndEndsThePrompt() {
    AlertDialog dialog = rated( 5 );
    click( dialog, AlertDialog.BUTTON_POSITIVE );

    Intent store = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
    assertEquals( Intent.ACTION_VIEW, store.getAction() );
    assertEquals( "market://details?id=com.selvilio.lighteq", store.getDataString() );
    // Once the store has opened, the next start shows no prompt.
    assertNull( start() );
  }

  @Test
  public void okAtTwoStarsAsksForFeedbackByMail() {
    AlertDialog dialog = rated( 2 );
    click( dialog, AlertDialog.BUTTON_POSITIVE );
    // Two stars leads to a second dialog instead of the store. It must be a new dialog and already
    // showing.
    AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue( feedback != dialog && feedback.isShowing() );
    click( feedback, AlertDialog.BUTTON_POSITIVE );

    // The mail goes through a chooser, so the send intent is read from its EXTRA_INTENT extra.
    Intent chooser = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
    assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
    Intent mail = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
    assertEquals( Intent.ACTION_SEND, mail.getAction() );
    assertEquals( "support@example.com", mail.getStringArrayExtra( Intent.EXTRA_EMAIL )[0] );
    String body = mail.getStringExtra( Intent.EXTRA_TEXT );
    assertTrue( body.startsWith( "App: Light EQ\n" ) );
    // The body ends with an empty Message field, so the user's text goes last.
    assertTrue( body.endsWith( "\nMessage: \n" ) );
    // Sending feedback also ends the prompt for good.
    assertTrue( prompt().getBoolean( "disabled", false ) );
  }

  @Test
  public void neverEndsThePromptAndNotNowRestartsTheCount() {
    click( rated( 3 ), AlertDialog.BUTTON_NEGATIVE );
    // The -1 default tells a reset to 0 apart from a missing key. Not now (the negative button)
    // resets the count and leaves the prompt enabled.
    assertEquals( 0, prompt().getInt( "numOfAccess", -1 ) );
    assertFalse( prompt().getBoolean( "disabled", false ) );

    click( rated( 3 ), AlertDialog.BUTTON_NEUTRAL );
    // Never (the neutral button) sets disabled, and the next start shows nothing.
    assertTrue( prompt().getBoolean( "disabled", false ) );
    assertNull( start() );
  }

  @Test
  public void aNewerVersionShowsThePromptAgain() {
    // disabled is set, yet the stored version 0 is older than the app's. The prompt shows again,
    // and the stored version becomes 1.
    prompt().edit().putBoolean( "disabled", true ).putInt( "versionNumber", 0 ).commit();
    assertTrue( null != rated( 3 ) );
    assertEquals( 1, prompt().getInt( "versionNumber", 0 ) );
  }
}
