/*
 * Copies eleven colour ids from R into constants with the same names; a colour renamed or removed
 * in the resources makes this class fail to compile.
 */
package com.selrodor.live;

/**
 * Colour resource ids; each field points at the generated R class.
 */
public final class ColorResources {
    /**
     * Trivia answers have normal, selected, correct and incorrect fills; only normal and selected
     * also have a matching text colour.
     */
    public static final int trivia_correct_answer = R.color.trivia_correct_answer;
    public static final int trivia_incorrect_answer = R.color.trivia_incorrect_answer;
    public static final int trivia_normal_answer = R.color.trivia_normal_answer;
    public static final int trivia_normal_answer_text = R.color.trivia_normal_answer_text;
    public static final int trivia_selected_answer = R.color.trivia_selected_answer;
    public static final int trivia_selected_answer_text = R.color.trivia_selected_answer_text;
    /**
     * Each onboarding page has its own image background: camera, event, mic and notification.
     */
    public static final int cue_onboarding_image_background_camera = R.color.cue_onboarding_image_background_camera;
    public static final int cue_onboarding_image_background_event = R.color.cue_onboarding_image_background_event;
    public static final int cue_onboarding_image_background_mic = R.color.cue_onboarding_image_background_mic;
    public static final int cue_onboarding_image_background_notification = R.color.cue_onboarding_image_background_notification;
    public static final int cue_primary_color = R.color.cue_primary_color;
}
