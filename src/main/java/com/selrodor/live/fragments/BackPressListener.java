/*
 * Declares one callback, onBackPressed, whose boolean result goes back to the caller.
 */
package com.selrodor.live.fragments;

public interface BackPressListener {
    boolean onBackPressed();
}
