/*
 * Lets the app ask the user for a Play review once. shouldRequestReview checks the screen state,
 * the flag in CUEData and whether a request was ever recorded in private preferences.
 * requestReview then starts the in-app review flow and falls back to the store page when the
 * request fails or is cancelled. onReviewFlowCompleted stores the time, so later checks return
 * false.
 */
package com.selrodor.live.repository;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.selrodor.live.model.CUEData;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.gms.tasks.Task;

public final class ReviewController {
    /**
     * When true, a FakeReviewManager replaces the real one and failures are logged.
     */
    @Deprecated
    private static final boolean DEBUG = false;
    private static final Companion Companion = new Companion();
    private final Context context;
    private final SharedPreferences preferences;

    public ReviewController(final Context context) {
        this.context = context;
        // A private preferences file that holds the time the review flow completed.
        this.preferences = context.getSharedPreferences("reviews", Context.MODE_PRIVATE);
    }

    private final void openPlayStore() {
        final Intent intent = new Intent("android.intent.action.VIEW");
        // The web URL built from the package name points at this app's store listing.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.context.getPackageName()));
        // Targets the Play Store app; without it installed there is no page to open.
        intent.setPackage("com.android.vending");
        try {
            this.context.startActivity(intent);
        }
        catch (final ActivityNotFoundException ex) {
            // no store app on this device
        }
    }

    private static final void onReviewFlowFailed(final ReviewController reviewController, final Exception ex) {
        if (DEBUG) {
            Log.w("CUEReviewController", "ReviewManager failed", ex);
        }
        reviewController.openPlayStore();
    }

    private static final void onReviewInfoReady(final ReviewManager manager, final Activity activity, final ReviewController reviewController, final Task<ReviewInfo> request) {
        if (DEBUG) {
            Log.d("CUEReviewController", "ReviewManager request success=" + request.isSuccessful());
        }
        // A failed request opens the store through the failure listener, a cancelled one here.
        if (request.isSuccessful()) {
            manager.launchReviewFlow(activity, request.getResult()).addOnCompleteListener(task -> onReviewFlowCompleted(reviewController, task));
        }
        else if (request.isCanceled()) {
            reviewController.openPlayStore();
        }
    }

    private static final void onReviewFlowCompleted(final ReviewController reviewController, final Task<?> task) {
        // Written whatever the flow's outcome, since this listener never inspects the task.
        reviewController.preferences.edit().putLong("pref:review_requested", System.currentTimeMillis()).apply();
    }

    /**
     * States 11 and 6 never prompt. Otherwise a stored time of 0 or less, which includes the
     * default for a missing key, means no review was recorded yet, and any positive time blocks
     * the prompt.
     */
    public final boolean shouldRequestReview(final int state, final CUEData cueData) {
        if (state == 11 || state == 6) {
            return false;
        }
        if (cueData.isRequestReviewEnabled()) {
            return preferences.getLong("pref:review_requested", 0L) <= 0L;
        }
        return false;
    }

    /**
     * Both listeners are added to the same request: the completion listener runs for every
     * outcome, and the failure listener runs only on failure.
     */
    public final void requestReview(final Activity activity, final int state) {
        ReviewManager manager;
        if (DEBUG) {
            manager = new FakeReviewManager(context);
        }
        else {
            manager = ReviewManagerFactory.create(context);
        }
        final Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnFailureListener(e -> onReviewFlowFailed(this, e));
        request.addOnCompleteListener(task -> onReviewInfoReady(manager, activity, this, task));
    }

    private static final class Companion
    {
        private Companion() {
        }
    }
}
