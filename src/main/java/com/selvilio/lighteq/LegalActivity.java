/*
 * Shows the activity_legal layout full screen without a title bar, sends a screen view on each
 * resume, and gives LegalDoneClickListener this activity so the done button can be handled.
 */
package com.selvilio.lighteq;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.selvilio.metadata.Analytics;
import com.selvilio.metadata.Screen;

public class LegalActivity
    extends Activity {

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    // Requested before setContentView adds content.
    requestWindowFeature( Window.FEATURE_NO_TITLE );
    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                          WindowManager.LayoutParams.FLAG_FULLSCREEN );
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_legal );

    // get reference to the button
    Button doneButton = findViewById( R.id.setting_done_button );

    // set clicklistener of close button
    doneButton.setOnClickListener( new LegalDoneClickListener( this ) );
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Track the screen view
    Analytics.sendScreenView(Screen.LEGAL);
  }

  protected void closeActivity() {
    // Finishing returns the user to the previous activity on the back stack.
    finish();
  }
}
