/*
 * Click handler that asks the legal screen to close through its closeActivity method, whatever
 * view was clicked.
 */
package com.selvilio.lighteq;

import android.view.View;

/**
 * Done button of the legal screen: closes it.
 */
class LegalDoneClickListener
    implements View.OnClickListener {

  final LegalActivity activity;

  LegalDoneClickListener( LegalActivity activity ) {
    this.activity = activity;
  }

  @Override
  public void onClick( View view ) {
    activity.closeActivity();
  }
}
