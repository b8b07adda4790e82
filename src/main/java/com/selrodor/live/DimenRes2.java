package com.selrodor.live;

/**
 * Dimension resource ids; each field points at the generated R class.
 */
public final class DimenRes2 {
    public static final int cue_section_selector_title_height = R.dimen.cue_section_selector_title_height;
}
