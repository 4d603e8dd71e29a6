/*
 * Click handler holding the edit screen it serves; each click, from any view it is set on, calls
 * openMainActivity.
 */
package com.selvilio.lighteq;

import android.view.View;

/**
 * Home button of the edit screen: goes back to the main screen.
 */
class GoHomeClickListener
    implements View.OnClickListener {

  final EditActivity activity;

  GoHomeClickListener( EditActivity activity ) {
    this.activity = activity;
  }

  @Override
  public void onClick( View view ) {
    activity.openMainActivity();
  }
}
