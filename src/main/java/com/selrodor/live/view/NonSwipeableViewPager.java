/*
 * A ViewPager that ignores touch and key input, so pages change only through calls in code. When
 * the scroller swap succeeds, each page change animates for 350 ms with deceleration.
 */
package com.selrodor.live.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Custom ViewPager class that allows for programmatic access, but no touch events.
 */
public class NonSwipeableViewPager extends ViewPager {
  public NonSwipeableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    replaceScroller();
  }

  private void replaceScroller() {
    try {
      // Swap the pager's private scroller for one with a fixed duration
      Field scroller = ViewPager.class.getDeclaredField("mScroller");
      // The field is private to ViewPager, so it has to be made accessible before it can be
      // replaced.
      scroller.setAccessible(true);

      scroller.set(this, new FixedSpeedScroller(getContext()));
    } catch (Exception e) {
      // If the field cannot be found or set, the error is printed and the pager keeps its own
      // scroller and timing.
      e.printStackTrace();
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Never intercepting means child views still receive their touches while the pager itself
    // never starts a drag.
    return false;
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    return false;
  }

  @Override
  public boolean executeKeyEvent(KeyEvent event) { return false; }

  private class FixedSpeedScroller extends Scroller {
    FixedSpeedScroller(Context context) {
      super(context, new DecelerateInterpolator());
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
      // The requested duration is ignored, and every scroll takes 350 ms.
      super.startScroll(startX, startY, dx, dy, /*duration*/ 350);
    }
  }
}
