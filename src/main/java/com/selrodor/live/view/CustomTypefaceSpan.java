/*
 * A text span that draws and measures its characters in a given Typeface, used by TypefaceHelper
 * to restyle menu titles. Both hooks set the same typeface and subpixel flag, so measured widths
 * match what is drawn.
 */
package com.selrodor.live.view;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

class CustomTypefaceSpan extends MetricAffectingSpan {

    /** An <code>android.graphics.Typeface</code> object. */
    private Typeface typeface;

    /**
     * Creates a span that applies the given {@link Typeface}.
     */
    CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(typeface);
        ds.setFlags(ds.getFlags() | TextPaint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | TextPaint.SUBPIXEL_TEXT_FLAG);
    }
}
