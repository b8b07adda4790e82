/*
 * Gives tone-driven fragments access to a CUETone stored in their arguments under a single key.
 * Subclasses choose through isToneRequired whether a missing tone is an error.
 */
package com.selrodor.live.fragments;

import android.os.Bundle;

import com.selrodor.live.model.CUETone;

public abstract class ToneFragment extends BaseCueDataFragment {
    protected static final String BUNDLE_ARG_TONE = "cue:tone";

    /**
     * After this, getTone returns null, or throws if the subclass requires a tone.
     */
    public void clearTone() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.remove(BUNDLE_ARG_TONE);
        }
    }

    protected CUETone getTone() {
        Bundle arguments = getArguments();
        // Required mode fails fast: missing arguments throw IllegalStateException, and arguments
        // without a tone throw IllegalArgumentException.
        if (isToneRequired()) {
            if (arguments == null) {
                throw new IllegalStateException("Missed mandatory argument " + BUNDLE_ARG_TONE);
            }

            CUETone tone = arguments.getParcelable(BUNDLE_ARG_TONE);

            if (tone == null) {
                throw new IllegalArgumentException(BUNDLE_ARG_TONE + " shouldn't be null");
            }

            return tone;
        } else {
            return arguments != null ? (CUETone) arguments.getParcelable(BUNDLE_ARG_TONE) : null;
        }
    }

    public abstract boolean isRunning();

    protected boolean isToneRequired() {
        return false;
    }
}
