/*
 * Loads custom fonts from the app's assets by a small integer type and applies them to text views
 * and menu items. Each type from 1 to 9 maps to a string resource holding an asset path.
 * getTypeface resolves the path, creates the Typeface once and caches it per type, and the apply
 * methods all go through it. Type 0 means no custom font and leaves the target untouched.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;

import com.selrodor.live.StringRes;
import com.selrodor.live.StyleableRes;

public class TypefaceHelper {

  private static final int PREF_FONT = StringRes.cue_font_pref;
  private static final int SCOREBOARD_FONT = StringRes.cue_font_scoreboardFont;
  private static final int PREF_LISTENING_LABEL_FONT = StringRes.cue_font_prefListeningLabelFont;
  private static final int DIRECTIONS_LABEL_FONT = StringRes.cue_font_directionsLabelFont;
  /**
   * Types 2 and 5 both use this alias, so they load the same font path, but each type gets its own
   * cache entry.
   */
  private static final int SCOREBOARD_FONT_ALIAS = SCOREBOARD_FONT;
  private static final int INFO_FONT_BOLD = StringRes.cue_font_infoFontBold;
  private static final int INFO_FONT_REGULAR = StringRes.cue_font_infoFontReg;
  private static final int INFO_FONT_ITALICS = StringRes.cue_font_infoFontItalics;
  private static final int TRIVIA_SCORE_FONT = StringRes.cue_font_triviaScore;

  private static final SparseArrayCompat<Integer> fontResourceIds;
  private static final SparseArrayCompat<Typeface> typefaceCache;


  public static void applyToMenuItem(Context context, MenuItem menuItem, int typefaceType) {
    if (typefaceType == 0) {
      return;
    }

    Typeface typeface = getTypeface(context, typefaceType);
    if (typeface != null) {
      // Wraps the whole current title, from 0 to its length, in the span and sets this styled copy
      // as the new title.
      SpannableString newTitle = new SpannableString(menuItem.getTitle());
      newTitle.setSpan(new CustomTypefaceSpan(typeface), 0, newTitle.length(),
          Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      menuItem.setTitle(newTitle);
    }
  }

  public static void applyToTextView(TextView textView, int typefaceType) {
    if (textView.isInEditMode()) {
      // Skip in the layout editor preview
      return;
    }

    if (typefaceType == 0) {
      return;
    }

    Typeface typeface = getTypeface(textView.getContext(), typefaceType);
    if (typeface != null) {
      textView.setTypeface(typeface);
    }
  }


  public static void applyFromAttributes(TextView view, AttributeSet attrs) {
    Context context = view.getContext();
    TypedArray array = context.obtainStyledAttributes(attrs, StyleableRes.TextTypefaceStyle);

    // A view without the attribute gets type 1, so every TypefaceTextView inflated with attributes
    // receives a custom font by default.
    int typefaceType = array.getInteger(StyleableRes.TextTypefaceStyle_typeface_type, 1);
    array.recycle();

    applyToTextView(view, typefaceType);
  }

  public static Typeface getTypeface(Context context, int typefaceType) {
    if (typefaceType == 0) {
      return null;
    }

    Typeface typeface = typefaceCache.get(typefaceType);
    if (typeface == null) {
      // A type with no entry, such as 10, makes get return null, and unboxing that null for
      // getString throws NullPointerException.
      String path = context.getString(fontResourceIds.get(typefaceType));
      typeface = Typeface.createFromAsset(context.getAssets(), path);
      // The cache is never cleared, so each type's font is read from assets once per process.
      typefaceCache.put(typefaceType, typeface);
    }

    return typeface;
  }

  static {
    fontResourceIds = new SparseArrayCompat<>();
    fontResourceIds.put(1, PREF_FONT);
    fontResourceIds.put(2, SCOREBOARD_FONT_ALIAS);
    fontResourceIds.put(3, PREF_LISTENING_LABEL_FONT);
    fontResourceIds.put(4, DIRECTIONS_LABEL_FONT);
    fontResourceIds
        .put(5, SCOREBOARD_FONT_ALIAS);
    fontResourceIds.put(6, INFO_FONT_BOLD);
    fontResourceIds.put(7, INFO_FONT_REGULAR);
    fontResourceIds.put(8, INFO_FONT_ITALICS);
    fontResourceIds.put(9, TRIVIA_SCORE_FONT);

    typefaceCache = new SparseArrayCompat<>();
  }

}
