/*
 * Starts MainActivity from any activity of the app.
 */
package com.selvilio.lighteq;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the main screen, returning to an existing one.
 */
final class ActivityNavigator {

  static void startMain( Activity activity ) {
    Intent intent = new Intent( activity, MainActivity.class );
    // CLEAR_TOP closes every activity above an existing MainActivity in its task instead of
    // stacking another one.
    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
    activity.startActivity( intent );
  }
}
