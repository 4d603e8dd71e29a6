/*
 * Home screen whose three buttons share one click listener that dispatches on view id. Open photo
 * asks any app for an image under a request code, and the result comes back to onActivityResult,
 * which forwards the picked Uri as a string to EditActivity. Info and Legal start their screens
 * directly. Each creation also feeds the rating prompt's bookkeeping.
 */
package com.selvilio.lighteq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvilio.metadata.Analytics;
import com.selvilio.metadata.RatingDialog;
import com.selvilio.metadata.Screen;

/**
 * Home screen: opens a photo from a gallery in the edit screen, or the info and legal screens.
 */
public class MainActivity
    extends Activity {

  /**
   * Request code that ties the picker's result to this screen's handler; results under any other
   * code are ignored there.
   */
  static final int PICK_IMAGE = 1;

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_main );

    MainClickListener mainClickListener = new MainClickListener();
    findViewById( R.id.main_open_photo ).setOnClickListener( mainClickListener );
    findViewById( R.id.main_info ).setOnClickListener( mainClickListener );
    findViewById( R.id.main_legal ).setOnClickListener( mainClickListener );

    // Every start counts: the rating prompt shows from the fifth start after a first save.
    RatingDialog ratingDialog = new RatingDialog( this );
    ratingDialog.checkVersion();
    ratingDialog.recordAccess( 5 );
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    super.onActivityResult( requestCode, resultCode, data );

    // EditActivity reads the picked image's Uri as a String extra.
    if( PICK_IMAGE == requestCode && RESULT_OK == resultCode && null != data ) {
      // Reached only for an OK result of the picker that carries data; a cancelled pick starts
      // nothing.
      Intent editIntent = new Intent( this, EditActivity.class );
      editIntent.putExtra( "SelectedImageItem", data.getData().toString() );
      startActivity( editIntent );
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Track the screen view
    Analytics.sendScreenView( Screen.HOME );
  }

  protected class MainClickListener
      implements View.OnClickListener {
    @Override
    public void onClick( View view ) {
      // Ids other than the three buttons fall through without effect.
      switch( view.getId() ) {
        case R.id.main_open_photo: {
          // GET_CONTENT with an image MIME type lets any gallery or file app answer.
          Intent pickIntent = new Intent( Intent.ACTION_GET_CONTENT );
          pickIntent.setType( "image/*" );
          startActivityForResult( pickIntent, PICK_IMAGE );
          break;
        }

        case R.id.main_info: {
          startActivity( new Intent( MainActivity.this, InfoActivity.class ) );
          break;
        }

        case R.id.main_legal: {
          startActivity( new Intent( MainActivity.this, LegalActivity.class ) );
          break;
        }
      }
    }
  }
}
