/*
 * Rewrites a TextView's text so each URL link keeps its target and range but drops the underline.
 * Each URLSpan is swapped for a private subclass that turns the underline off after the default
 * link styling.
 */
package com.selrodor.live.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

public class UrlSpanUtils {

    public static void removeUnderlineFromLinks(TextView view) {
        // Works on a copy of the text, which is set back on the view once all spans are replaced.
        Spannable spannable = new SpannableString(view.getText());
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);

            spannable.removeSpan(span);
            span = new NoUnderlineUrlSpan(span.getURL());
            // Flag 0 attaches the new span with default flags, not the original span's flags.
            spannable.setSpan(span, start, end, 0);
        }
        view.setText(spannable);
    }

    private static class NoUnderlineUrlSpan extends URLSpan {

        NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // The super call still applies the usual link styling. Only the underline is turned
            // off afterwards.
            super.updateDrawState(textPaint);
            textPaint.setUnderlineText(false);
        }
    }
}
