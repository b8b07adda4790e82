/*
 * Turns a press on a view into a photo or a recording. A press held past the system long-press
 * timeout starts recording, and releasing it stops recording; a shorter press takes a picture on
 * release. The callback can decline a press from onTouchDown, and the shared longPressed flag
 * tells the release handler which outcome applies.
 */
package com.selrodor.live.view;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class RecordTouchListener implements View.OnTouchListener {
  private final Handler handler = new Handler();
  private final RecordCallback callback;
  private boolean longPressed;

  public RecordTouchListener(RecordCallback callback) {
    this.callback = callback;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Returning false leaves the press unhandled and starts no timer.
        if (!callback.onTouchDown()) {
          return false;
        }
        longPressed = false;
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            longPressed = true;
            callback.startRecording();
          }
        }, ViewConfiguration.getLongPressTimeout());
        return true;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:
      case MotionEvent.ACTION_UP:
        // Cancels the pending long-press timer, so a press released before the timeout leaves
        // longPressed false and ends in takePicture.
        handler.removeCallbacksAndMessages(null);
        long currentTime = SystemClock.uptimeMillis();
        long taskDuration = currentTime - event.getDownTime();
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (longPressed) {
              callback.stopRecording();
            } else {
              callback.takePicture();
            }
          }
        });
        return true;
    }

    return false;
  }

  public interface RecordCallback {

    boolean onTouchDown();

    void startRecording();

    void stopRecording();

    void takePicture();
  }
}
