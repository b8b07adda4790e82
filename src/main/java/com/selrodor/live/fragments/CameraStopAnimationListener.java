/*
 * Stops capture through the camera controller of the given CUESelfieCamFragment as soon as the
 * animation it listens to ends.
 */
package com.selrodor.live.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Calls the camera controller once the animation has ended.
 */
public final class CameraStopAnimationListener extends AnimatorListenerAdapter {
    final CUESelfieCamFragment fragment;

    CameraStopAnimationListener(CUESelfieCamFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.getCameraController().stopCapture();
    }
}
