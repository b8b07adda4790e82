/*
 * A progress bar whose secondary-progress layer switches from a base color to a warning color once
 * progress reaches a threshold. Every setProgress call works out the color again, so the color
 * setters re-run setProgress with the current value to apply a change at once.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.graphics.drawable.DrawableCompat;

public class CountdownProgressBar extends ProgressBar {
  private int backgroundColor;
  private int timeExpiringColor;
  private int timeExpiringTimeout;

  private int currentColor;

  public CountdownProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    backgroundColor = Color.WHITE;
    timeExpiringColor = Color.WHITE;
    currentColor = Color.WHITE;
  }

  private void updateColorForProgress(int progress) {
    int color;
    // With the threshold at 10, progress 9 uses backgroundColor and 10 uses timeExpiringColor; the
    // threshold starts at 0, so until it is set, every progress from 0 up takes the expiring
    // color.
    if (progress < timeExpiringTimeout) {
      color = backgroundColor;
    } else {
      color = timeExpiringColor;
    }
    // Skips re-tinting when the chosen color is unchanged.
    if (currentColor == color) {
      return;
    }
    currentColor = color;
    Drawable background =
        ((LayerDrawable) getProgressDrawable()).findDrawableByLayerId(android.R.id.secondaryProgress);
    // White leaves the layer's existing tint in place rather than tinting it white.
    if (color != Color.WHITE) {
      DrawableCompat.setTint(background, color);
    }
  }

  public void disableTimeExpiring() {
    // Puts the threshold above any progress below Integer.MAX_VALUE, so the base color applies.
    timeExpiringTimeout = Integer.MAX_VALUE;
  }

  @Override
  public void setBackgroundColor(int color) {
    backgroundColor = color;
    // Re-render view
    setProgress(getProgress());
  }

  @Override
  public synchronized void setProgress(int progress) {
    super.setProgress(progress);
    updateColorForProgress(progress);
  }

  public void setProgressColor(int color) {
    Drawable progress =
        ((LayerDrawable) getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
    if (color != Color.WHITE) {
      DrawableCompat.setTint(progress, color);
    }
  }

  /**
   * When triggers then time running out and color will be changed.
   */
  public void setTimeExpiringColor(int color) {
    timeExpiringColor = color;
    // Re-render view
    setProgress(getProgress());
  }

  /**
   * Unlike the color setters this does not re-render; the new threshold takes effect on the next
   * setProgress.
   */
  public void setTimeExpiringTimeout(int timeout) {
    timeExpiringTimeout = timeout;
  }

}
