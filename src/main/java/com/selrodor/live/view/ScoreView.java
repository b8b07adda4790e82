/*
 * Displays a score as a fixed number of digit views, one inflated per position, padded with
 * leading zeros and capped at the largest value that fits. The digit count and the per-digit
 * layout can come from the size and layout attributes; the count defaults to 4.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.StyleableRes;

public class ScoreView extends LinearLayout {
  private TextView[] digitViews;
  private int size;
  private int maxScore;
  private int score;

  public ScoreView(Context context, AttributeSet attrs) {
    super(context, attrs);
    size = 4;
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    int layout = LayoutIds.cue_view_score_view_game;
    if (attrs != null) {
      TypedArray array = context.obtainStyledAttributes(attrs, StyleableRes.ScoreView);
      size = array.getInteger(StyleableRes.ScoreView_size, 4);
      layout = array.getResourceId(StyleableRes.ScoreView_layout, layout);
      array.recycle();
    }
    maxScore = 0;
    setOrientation(HORIZONTAL);
    digitViews = new TextView[size];
    LayoutInflater inflater = LayoutInflater.from(context);
    for (int i = 0; i < size; i++) {
      View layoutView = inflater.inflate(layout, this, false);
      addView(layoutView);
      // Builds the cap as all nines: with size 4 it goes 9, 99, 999, 9999.
      maxScore *= 10;
      maxScore += 9;
      digitViews[i] = layoutView.findViewById(IdRes.trivia_game_score_text);
    }
    setScore(0);
  }

  public int getScore() {
    return score;
  }

  public void setScore(int score) {
    this.score = score;
    // Only the shown text is capped, so with size 4 a score of 12345 shows 9999 while getScore
    // still returns 12345.
    String scoreText = Integer.toString(score > maxScore ? maxScore : score);
    // A score of 42 with size 4 gives 2 leading zeros and shows 0, 0, 4, 2.
    int leadingZeros = size - scoreText.length();
    for (int i = 0; i < size; i++) {
      char digit = (i < leadingZeros ? '0' : scoreText.charAt(i - leadingZeros));
      digitViews[i].setText(Character.toString(digit));
    }
  }
}
