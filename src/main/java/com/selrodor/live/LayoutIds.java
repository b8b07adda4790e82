/*
 * Copies twenty-six layout ids from R into constants of the same names; each constant holds
 * whatever id R gives that layout.
 */
package com.selrodor.live;

/**
 * Layout resource ids; each field points at the generated R class.
 */
public final class LayoutIds {
    /**
     * These first layouts belong to the light show, trivia and UPN screens; because each value
     * reads an R field by name, renaming a layout file means renaming its entry here too.
     */
    public static final int cue_fragment_base_light_show = R.layout.cue_fragment_base_light_show;
    public static final int cue_fragment_light_show = R.layout.cue_fragment_light_show;
    public static final int cue_li_section = R.layout.cue_li_section;
    public static final int cue_fragment_trivia_game = R.layout.cue_fragment_trivia_game;
    public static final int cue_fragment_upn = R.layout.cue_fragment_upn;
    public static final int cue_li_instruction = R.layout.cue_li_instruction;
    /**
     * Seven cue_view_ layouts: the indicator, the score view game, the trivia answer and four UPN
     * views (image, images, map, web).
     */
    public static final int cue_view_indicator = R.layout.cue_view_indicator;
    public static final int cue_view_score_view_game = R.layout.cue_view_score_view_game;
    public static final int cue_view_trivia_answer = R.layout.cue_view_trivia_answer;
    public static final int cue_view_upn_image = R.layout.cue_view_upn_image;
    public static final int cue_view_upn_images = R.layout.cue_view_upn_images;
    public static final int cue_view_upn_map = R.layout.cue_view_upn_map;
    public static final int cue_view_upn_web = R.layout.cue_view_upn_web;
    /**
     * The selfie cam fragment and its filter text item.
     */
    public static final int cue_fragment_selfie_cam = R.layout.cue_fragment_selfie_cam;
    public static final int cue_li_selfie_cam_filter_text = R.layout.cue_li_selfie_cam_filter_text;
    /**
     * The rest belong to the app shell: the main activity and fragment, the demo list and page,
     * help, three onboarding layouts, the web view, the demo item and the FAQ item.
     */
    public static final int cue_activity_main = R.layout.cue_activity_main;
    public static final int cue_fragment_main = R.layout.cue_fragment_main;
    public static final int cue_fragment_demo_list = R.layout.cue_fragment_demo_list;
    public static final int cue_fragment_demo_page = R.layout.cue_fragment_demo_page;
    public static final int cue_fragment_help = R.layout.cue_fragment_help;
    public static final int cue_fragment_onboarding = R.layout.cue_fragment_onboarding;
    public static final int cue_fragment_onboarding_invitation = R.layout.cue_fragment_onboarding_invitation;
    public static final int cue_fragment_onboarding_page = R.layout.cue_fragment_onboarding_page;
    public static final int cue_fragment_webview = R.layout.cue_fragment_webview;
    public static final int cue_li_demo_item = R.layout.cue_li_demo_item;
    public static final int cue_li_faq = R.layout.cue_li_faq;
}
