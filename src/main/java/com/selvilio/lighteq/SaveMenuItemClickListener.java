/*
 * Maps each item of the save popup to one save mode of EditActivity.saveImage.
 */
package com.selvilio.lighteq;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * The save menu's items, as onSaveClicked runs the stored options.
 */
class SaveMenuItemClickListener
    implements PopupMenu.OnMenuItemClickListener {

  final EditActivity activity;

  SaveMenuItemClickListener( EditActivity activity ) {
    this.activity = activity;
  }

  @Override
  public boolean onMenuItemClick( MenuItem menuItem ) {
    // Returning true marks the item as handled; unknown ids return false, so other handling may
    // still take them.
    switch( menuItem.getItemId() ) {
      case R.id.save_original:
        activity.saveImage( EditActivity.SAVE_ORIGINAL );
        return true;

      case R.id.save_new:
        activity.saveImage( EditActivity.SAVE_NEW );
        return true;

      case R.id.save_share:
        // Sharing also goes through a save, into an image that SaveResultCallback then shares.
        activity.saveImage( EditActivity.SHARE_TEMP );
        return true;
    }

    return false;
  }
}
