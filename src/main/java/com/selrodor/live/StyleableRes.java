/*
 * Copies the attribute arrays and attribute indexes of three styleable sets from R.
 */
package com.selrodor.live;

/**
 * Styleable attribute ids; each field points at the generated R class.
 */
public final class StyleableRes {
    /**
     * Each int[] lists one set's attribute ids; the ints after it are indexes into that array,
     * used to read values from the TypedArray built for that set.
     */
    public static final int[] IndicatorView = R.styleable.IndicatorView;
    public static final int IndicatorView_indicators = R.styleable.IndicatorView_indicators;
    public static final int[] ScoreView = R.styleable.ScoreView;
    public static final int ScoreView_layout = R.styleable.ScoreView_layout;
    public static final int ScoreView_size = R.styleable.ScoreView_size;
    public static final int[] TextTypefaceStyle = R.styleable.TextTypefaceStyle;
    public static final int TextTypefaceStyle_typeface_type = R.styleable.TextTypefaceStyle_typeface_type;
}
