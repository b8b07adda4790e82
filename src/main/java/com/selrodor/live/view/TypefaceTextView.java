/*
 * A text view that sets its custom font from its typeface type attribute; one created without
 * attributes keeps the default font.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TypefaceTextView extends AppCompatTextView {
  public TypefaceTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyTypeface(attrs);
  }

  private void applyTypeface(AttributeSet attrs) {
    if (attrs != null) {
      TypefaceHelper.applyFromAttributes(this, attrs);
    }
  }
}
