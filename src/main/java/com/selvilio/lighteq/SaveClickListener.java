/*
 * Click handler that defers every save decision to EditActivity.onSaveClicked, whatever view it is
 * attached to.
 */
package com.selvilio.lighteq;

import android.view.View;

/**
 * Save button of the edit screen: acts on the stored save option.
 */
class SaveClickListener
    implements View.OnClickListener {

  final EditActivity activity;

  SaveClickListener( EditActivity activity ) {
    this.activity = activity;
  }

  @Override
  public void onClick( View view ) {
    activity.onSaveClicked();
  }
}
