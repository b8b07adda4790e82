/*
 * A horizontal row of indicator views, one inflated per count, in which exactly one child is
 * marked selected. The count comes from the indicators attribute (default 1) or from
 * setIndicators. Each rebuild discards the old children and resets the active position to 0.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.selrodor.live.LayoutIds;
import com.selrodor.live.StyleableRes;

public class IndicatorView extends LinearLayout {

  private int indicatorCount;
  private int active;

  public IndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    indicatorCount = 1;
    active = 0;
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    // Without attributes, the constructor's default of a single indicator is kept.
    if (attrs != null) {
      TypedArray array = context.obtainStyledAttributes(attrs, StyleableRes.IndicatorView);
      indicatorCount = array.getInteger(StyleableRes.IndicatorView_indicators, 1);
      array.recycle();
    }
    setGravity(Gravity.CENTER_HORIZONTAL);
    setOrientation(HORIZONTAL);
    createIndicators();
  }

  private void createIndicators() {
    removeAllViews();
    LayoutInflater inflater = LayoutInflater.from(getContext());
    int layout = LayoutIds.cue_view_indicator;
    for (int i = 0; i < indicatorCount; i++) {
      addView(inflater.inflate(layout, this, false));
    }
    // Needs at least one child: a count of 0 or less leaves no children, and this call then
    // throws.
    setActive(0);
  }

  public int getActive() {
    return active;
  }

  public void setActive(int position) {
    // Checked against the actual child count, so the valid range is 0 to count minus 1.
    if (position < 0 || position >= getChildCount()) {
      throw new IllegalArgumentException("position is out of indicator range: [0, "
          + (indicatorCount - 1) + "]");
    }
    active = position;
    for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
      getChildAt(i).setSelected(i == position);
    }
  }

  public void setIndicators(int count) {
    indicatorCount = count;
    createIndicators();
  }

}
