package com.selrodor.live;

/**
 * Drawable resource ids; each field points at the generated R class.
 */
public final class DrawableRes2 {
    public static final int cue_nmbg = R.drawable.cue_nmbg;
    public static final int cue_ic_collapse_arrow = R.drawable.cue_ic_collapse_arrow;
    public static final int cue_ic_expand_arrow = R.drawable.cue_ic_expand_arrow;
    public static final int cue_notification_icon = R.drawable.cue_notification_icon;
}
