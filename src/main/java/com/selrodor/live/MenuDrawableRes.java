package com.selrodor.live;

/**
 * Drawable resource ids of the drawer menu and its header; each field points at the generated R class.
 */
public final class MenuDrawableRes {
    public static final int cue_menu = R.drawable.cue_menu;
    public static final int cue_menu_dark = R.drawable.cue_menu_dark;
    public static final int cue_onboarding_notification = R.drawable.cue_onboarding_notification;
    public static final int cue_header = R.drawable.cue_header;
    public static final int cue_menu_live = R.drawable.cue_menu_live;
}
