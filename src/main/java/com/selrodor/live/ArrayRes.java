/*
 * Integer identifiers of array resources, one constant per name, which code passes to Android
 * resource lookups in place of the arrays themselves; kSECTIONS is used under that name as it
 * stands.
 */
package com.selrodor.live;

public final class ArrayRes {
    public static final int cue_app_name_templates = 0x7f030000;
    public static final int cue_demo_triggers = 0x7f030001;
    public static final int cue_help_bodies = 0x7f030002;
    public static final int cue_help_titles = 0x7f030003;
    public static final int cue_instructions_images = 0x7f030004;
    public static final int cue_instructions_subtitles = 0x7f030005;
    public static final int cue_instructions_titles = 0x7f030006;
    public static final int cue_menu = 0x7f030007;
    public static final int kSECTIONS = 0x7f030008;
    public static final int trivia_loading_messages = 0x7f030009;
    public static final int trivia_question_titles = 0x7f03000a;
}
