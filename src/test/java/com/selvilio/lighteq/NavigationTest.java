/*
 * Robolectric tests that click the app's navigation controls and check what each screen does: the
 * intent it starts, or that it finishes. The helper opened clicks a row, takes the next started
 * intent from the activity's shadow and asserts it is a VIEW intent before returning its URI. Each
 * call therefore uses up exactly one recorded start, in click order. Robolectric only records
 * these starts and never launches the target, so no other screen runs.
 */
package com.selvilio.lighteq;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class NavigationTest {

  static Uri opened( Activity activity, int rowId ) {
    activity.findViewById( rowId ).performClick();
    // getNextStartedActivity removes the intent it returns, so each call in infoRowsOpenTheirPages
    // sees only its own click. If a click started nothing it gives null, and the next line then
    // fails with a NullPointerException instead of a clear assertion.
    Intent intent = shadowOf( activity ).getNextStartedActivity();
    assertEquals( Intent.ACTION_VIEW, intent.getAction() );
    return intent.getData();
  }

  @Test
  public void homeAndBackReturnToTheMainScreen() {
    EditActivity activity = Robolectric.buildActivity( EditActivity.class ).setup().get();

    activity.goHomeButton.performClick();
    Intent home = shadowOf( activity ).getNextStartedActivity();
    assertEquals( MainActivity.class.getName(), home.getComponent().getClassName() );
    // The mask tests one bit, so other flags set on the same intent do not change the result.
    assertTrue( 0 != ( home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP ) );

    // Back is expected to start MainActivity with CLEAR_TOP as well, not just finish. The home
    // intent was already taken above, so this reads a second, separate start.
    activity.onBackPressed();
    Intent back = shadowOf( activity ).getNextStartedActivity();
    assertEquals( MainActivity.class.getName(), back.getComponent().getClassName() );
    assertTrue( 0 != ( back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
  }

  @Test
  public void infoRowsOpenTheirPages() {
    InfoActivity activity = Robolectric.setupActivity( InfoActivity.class );

    // The rate row's target is a literal market link, while the other rows come from string
    // resources, so editing those resources changes these expectations too.
    assertEquals( "market://details?id=com.selvilio.lighteq", opened( activity, R.id.info_rate_layout ).toString() );
    assertEquals( activity.getString( R.string.url_facebook ), opened( activity, R.id.info_facebook ).toString() );
    assertEquals( activity.getString( R.string.url_twitter ), opened( activity, R.id.info_twitter ).toString() );
    assertEquals( activity.getString( R.string.url_googlePlus ), opened( activity, R.id.info_google_plus ).toString() );
    assertEquals( activity.getString( R.string.url_support ), opened( activity, R.id.info_support ).toString() );
    assertEquals( activity.getString( R.string.url_about ), opened( activity, R.id.info_about_light_eq ).toString() );
  }

  @Test
  public void rateFallsBackToTheWebPageWithoutAStore() {
    InfoActivity activity = Robolectric.setupActivity( InfoActivity.class );
    // Only a browser is there: nothing handles market:// links.
    Intent web = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/details?id=com.selvilio.lighteq" ) );
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( web, browser );
    // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException for an
    // intent nothing resolves. The market link fails that way, and the web URI is only seen if the
    // activity then falls back.
    shadowOf( activity.getApplication() ).checkActivities( true );

    // Compares Uri objects, so the fallback must build exactly this web URI.
    assertEquals( web.getData(), opened( activity, R.id.info_rate_layout ) );
  }

  @Test
  public void doneButtonsCloseTheirScreens() {
    InfoActivity info = Robolectric.setupActivity( InfoActivity.class );
    info.findViewById( R.id.info_done_button ).performClick();
    // isFinishing turns true as soon as finish() is called, with no need to run the looper.
    assertTrue( info.isFinishing() );

    LegalActivity legal = Robolectric.setupActivity( LegalActivity.class );
    legal.findViewById( R.id.setting_done_button ).performClick();
    assertTrue( legal.isFinishing() );
  }
}
