/*
 * Waits until the filter view at a given position has been laid out, asks the fragment to scroll
 * to it, and then unregisters itself from the observer it was given.
 */
package com.selrodor.live.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolls to the filter at the given position once its view is laid out, then unregisters itself.
 */
public final class FilterScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final RecyclerView.LayoutManager layoutManager;
    final int position;
    final CUESelfieCamFragment fragment;
    final ViewTreeObserver observer;

    FilterScrollLayoutListener(final RecyclerView.LayoutManager layoutManager, final int position,
                               CUESelfieCamFragment fragment, ViewTreeObserver observer) {
        this.layoutManager = layoutManager;
        this.position = position;
        this.fragment = fragment;
        this.observer = observer;
    }

    @Override
    public void onGlobalLayout() {
        View view = layoutManager.findViewByPosition(position);
        // Layout passes that happen before the item view exists are ignored, and the listener
        // stays registered for the next pass.
        if (view == null) {
            return;
        }

        fragment.scrollToFilterPosition(view, false);
        // Removed after the first successful scroll so that later layouts do not scroll again.
        observer.removeOnGlobalLayoutListener(this);
    }
}
