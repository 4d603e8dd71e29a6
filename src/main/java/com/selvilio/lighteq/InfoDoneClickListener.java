/*
 * Click handler that asks the info screen to close through its closeActivity method, whatever view
 * was clicked.
 */
package com.selvilio.lighteq;

import android.view.View;

/**
 * Done button of the info screen: closes it.
 */
class InfoDoneClickListener
    implements View.OnClickListener {

  final InfoActivity activity;

  InfoDoneClickListener( InfoActivity activity ) {
    this.activity = activity;
  }

  @Override
  public void onClick( View view ) {
    activity.closeActivity();
  }
}
