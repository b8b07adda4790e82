package com.selrodor.live;

/**
 * Animation resource ids; each field points at the generated R class.
 */
public final class AnimationRes {
    public static final int cue_ligthshow_direction_animation = R.anim.cue_ligthshow_direction_animation;
}
