/*
 * Integer identifiers of drawable resources for the answer, demo, onboarding, recording and
 * countdown images, which code passes to resource lookups.
 */
package com.selrodor.live;

public final class DrawableRes {
    /**
     * Each constant has its own value; two names sharing one value would load the same image.
     */
    public static final int cue_answer_correct = 0x7f100000;
    public static final int cue_answer_incorrect = 0x7f100001;
    public static final int cue_demo_airplane = 0x7f100002;
    public static final int cue_demo_loading = 0x7f100003;
    public static final int cue_home_listening = 0x7f100004;
    public static final int cue_navigation_halftone = 0x7f100005;
    public static final int cue_onboard_camera = 0x7f100006;
    public static final int cue_onboard_event = 0x7f100007;
    public static final int cue_onboard_mic = 0x7f100008;
    public static final int cue_onboard_notification = 0x7f100009;
    public static final int cue_onboard_robot = 0x7f10000a;
    public static final int cue_question_countdown = 0x7f10000b;
    public static final int cue_recording_button = 0x7f10000c;
    public static final int cue_recording_save = 0x7f10000d;
    public static final int cue_rules_countdown = 0x7f10000e;
}
