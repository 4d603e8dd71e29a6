/*
 * Shows a full-screen information page whose rows open outside pages. The rate row builds a store
 * intent carrying the app's package name, tried first with the market scheme and then with a web
 * URL if no app handles it. The other rows open URLs from string resources in a browser. One
 * shared listener routes row clicks by view id, and a separate done-button listener closes the
 * page.
 */
package com.selvilio.lighteq;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.Locale;

import com.selvilio.metadata.Analytics;
import com.selvilio.metadata.Screen;

public class InfoActivity
    extends Activity {

  protected RelativeLayout rateLayout;
  protected RelativeLayout facebookLayout;
  protected RelativeLayout twitterLayout;
  protected RelativeLayout googlePlusLayout;
  protected RelativeLayout supportLayout;
  protected RelativeLayout aboutLayout;

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    // Requested before setContentView, as window features must be.
    requestWindowFeature( Window.FEATURE_NO_TITLE );
    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                          WindowManager.LayoutParams.FLAG_FULLSCREEN );
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_info );

    //get reference to the close button
    Button doneButton=findViewById(R.id.info_done_button);

    //set clicklistener of close button
    doneButton.setOnClickListener( new InfoDoneClickListener( this ) );

    rateLayout = findViewById( R.id.info_rate_layout );
    facebookLayout = findViewById( R.id.info_facebook );
    twitterLayout = findViewById( R.id.info_twitter );
    googlePlusLayout = findViewById( R.id.info_google_plus );
    supportLayout = findViewById( R.id.info_support );
    aboutLayout = findViewById( R.id.info_about_light_eq );

    // One listener instance serves all six rows; it tells them apart by view id.
    InfoClickListener infoClickListener = new InfoClickListener();
    rateLayout.setOnClickListener( infoClickListener );
    facebookLayout.setOnClickListener( infoClickListener );
    twitterLayout.setOnClickListener( infoClickListener );
    googlePlusLayout.setOnClickListener( infoClickListener );
    supportLayout.setOnClickListener( infoClickListener );
    aboutLayout.setOnClickListener( infoClickListener );

  }

  /**
   * Close the activity;
   */
  final void closeActivity()
  {
    finish();
  }

  /**
   * Open the application in the Play Store
   */
  private void openPlayStore() {
    // try the market://details Uri first
    try {
      startActivity( buildViewIntent( "market://details" ) );
    }
    catch( ActivityNotFoundException anfe ) {
      // no play store exists. Open the url in web browser.
      startActivity( buildViewIntent( "http://play.google.com/store/apps/details" ) );
    }
  }

  private void openFacebook() {
    openUrlResource(R.string.url_facebook);
  }

  private void openTwitter() {
    openUrlResource(R.string.url_twitter );
  }

  private void openGooglePlus() {
    openUrlResource(R.string.url_googlePlus );
  }

  private void openSupport() {
    openUrlResource( R.string.url_support );
  }

  private void openAbout() {
    openUrlResource( R.string.url_about );
  }

  /**
   * Build a view intent to open the app in the play store or the web viewer.
   */
  protected Intent buildViewIntent( String stringUriString ) {
    Intent intent = new Intent( Intent.ACTION_VIEW, Uri
        .parse( String.format( Locale.getDefault(), "%s?id=%s", stringUriString, getPackageName() ) ) );
    // NEW_DOCUMENT exists only from API 21, so older versions get just NO_HISTORY and
    // MULTIPLE_TASK. NO_HISTORY keeps the opened page from staying in the back stack once the user
    // leaves it.
    intent.addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK : Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
    );
    return intent;
  }

  protected void openUrlResource( int resourceId ) {
    String stringUrl=getResources().getString( resourceId );
    openUrl( stringUrl );
  }

  protected void openUrl( String stringUrl ) {
    // open the url in a browser
    Intent browserIntent = new Intent( Intent.ACTION_VIEW );
    browserIntent.setData( Uri.parse( stringUrl ) );
    // BROWSABLE and DEFAULT limit the targets to activities that accept links opened from outside.
    browserIntent.addCategory( Intent.CATEGORY_BROWSABLE );
    browserIntent.addCategory( Intent.CATEGORY_DEFAULT );
    startActivity( browserIntent );
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Track the screen view
    Analytics.sendScreenView(Screen.INFO);
  }

  /**
   * Clicks from ids not listed here do nothing; the done button has its own listener.
   */
  protected class InfoClickListener
      implements View.OnClickListener {
    @Override
    public void onClick( View view ) {
      switch( view.getId() ) {
        case R.id.info_about_light_eq: {
          openAbout();
          break;
        }

        case R.id.info_rate_layout: {
          openPlayStore();
          break;
        }

        case R.id.info_facebook: {
          openFacebook();
          break;
        }

        case R.id.info_twitter: {
          openTwitter();
          break;
        }

        case R.id.info_google_plus: {
          openGooglePlus();
          break;
        }

        case R.id.info_support: {
          openSupport();
          break;
        }
      }
    }
  }
}
