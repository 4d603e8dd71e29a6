/*
 * Slider listener that forwards progress changes, including those made in code, to EditActivity
 * and ignores touch start and stop.
 */
package com.selvilio.lighteq;

import android.widget.SeekBar;

/**
 * Hands every progress change of the light slider to the edit screen.
 */
class LightSeekChangeListener
    implements SeekBar.OnSeekBarChangeListener {

  final EditActivity activity;

  LightSeekChangeListener( EditActivity activity ) {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged( SeekBar seekBar, int progress, boolean boolFromUser ) {
    // The flag is passed through, so the activity can tell user drags apart from animated or
    // programmatic changes.
    activity.onProgressChanged( seekBar, progress, boolFromUser );
  }

  @Override
  public void onStartTrackingTouch( SeekBar seekBar ) {
  }

  @Override
  public void onStopTrackingTouch( SeekBar seekBar ) {
  }
}
