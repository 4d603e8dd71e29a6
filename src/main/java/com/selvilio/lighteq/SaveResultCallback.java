/*
 * Closes the saving dialog in every case, then branches on the activity's saveFailed flag, which a
 * NullSafeRunnable sets before running this callback.
 */
package com.selvilio.lighteq;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

/**
 * Runs on the UI thread when a save ends. A successful save is recorded for the rating prompt, a
 * replaced original is shown again, and an image written for sharing is shared.
 */
class SaveResultCallback
    implements Runnable {

  final EditActivity activity;
  final int saveMode;
  final File originalFile;

  SaveResultCallback( EditActivity activity, int saveMode, File originalFile ) {
    this.activity = activity;
    this.saveMode = saveMode;
    this.originalFile = originalFile;
  }

  @Override
  public void run() {
    // Dismissed before the branch, so neither failure nor success leaves the dialog up.
    activity.dismissSavingDialog();

    if( activity.saveFailed ) {
      Toast.makeText( activity, R.string.edit_save_failed, Toast.LENGTH_SHORT ).show();
    }
    else {
      // RatingDialog reads this flag from its preferences, the file named after the package.
      activity.getSharedPreferences( activity.getPackageName(), Context.MODE_PRIVATE )
          .edit().putBoolean( "savedOnce", true ).apply();

      // An original that cannot be written is not reloaded; a SAVE_NEW success ends with the flag
      // alone.
      if( EditActivity.SAVE_ORIGINAL == saveMode && originalFile.canWrite() ) {
        activity.reloadImage();
      }
      else if( EditActivity.SHARE_TEMP == saveMode ) {
        activity.shareImage();
      }
    }
  }
}
