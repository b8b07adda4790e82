package com.selrodor.live.utils.content;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.Filter;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collect and prefetch URLs of remote resources referenced by content.
 */
public final class ResourceUrls {
    /**
     * Logging in applyUrls runs only while this is true; with false nothing is logged.
     */
    private static final boolean debug = false;

    public static final ResourceUrls INSTANCE = new ResourceUrls();

    private ResourceUrls() {
    }

    /**
     * Collect list of URLs of images used by select light show.
     */
    @NonNull
    public static Set<String> lightShowUrls(
        @NonNull final Context context,
        @NonNull final LightShow lightShow
    ) {
        // A set, so a URL shared by several flashes is fetched once. Null URLs and resources
        // bundled with the app are left out.
        final Set<String> urls = new HashSet<>();

        for (final Flash flash : lightShow.getSequence()) {
            final String url = flash.getUrl();
            if (url == null) continue;
            else if (CUEResourcesUtils.isBundleResource(context, url)) continue;
            urls.add(url);
        }

        return urls;
    }

    /**
     * Collect list of URLs of images used by select selfie cam.
     */
    @NonNull
    public static Set<String> selfieCamUrls(
        @NonNull final Context context,
        @NonNull final SelfieCam selfieCam
    ) {
        // Fill initial set with bottom image.
        final Set<String> urls = new HashSet<>();
        // Added with no null or bundle check, unlike filter URLs; a null here is later skipped by
        // applyUrls.
        urls.add(selfieCam.getBottomImageUrl());

        // Fill initial set with non-bundle URLs.
        final List<Filter> filters = selfieCam.getFilters();
        // Without filters the set holds only the bottom image.
        if (filters == null) return urls;

        for (final Filter filter : filters) {
            final String url = filter.getUrl();
            if (url == null) continue;
            else if (CUEResourcesUtils.isBundleResource(context, url)) continue;
            urls.add(url);
        }

        return urls;
    }

    /**
     * Collect list of URLs of images used by select trivia.
     */
    @NonNull
    public static Set<String> triviaGameUrls(
        @NonNull final Context context,
        @NonNull final TriviaGame triviaGame
    ) {
        final Set<String> urls = new HashSet<>();

        final String url = triviaGame.getSponsorImageURL();
        // At most one URL; the set is empty when the sponsor image is absent or bundled.
        if (url == null) return urls;
        else if (CUEResourcesUtils.isBundleResource(context, url)) return urls;
        urls.add(url);

        return urls;
    }

    /**
     * Fetch all URLs.
     * <p>
     * Count only actually fetched URLs.
     *
     * @param context Execution context.
     * @param urls    List of URLs to fetch.
     *
     * @return Actually fetched URLs count.
     */
    public static int applyUrls(@NonNull final Context context, @NonNull final Set<String> urls) {
        // Counts successes only; a failed prefetch is not retried. Example: three URLs with one
        // failure give 2.
        int count = 0;

        for (final String url : urls) {
            if (url == null) continue;

            if (CUEResourcesUtils.prefetch(context, url)) {
                count += 1;
                if (debug) Log.d("CUECacheUtils", "Pre-fetched success: " + url);
            } else {
                if (debug) Log.w("CUECacheUtils", "Pre-fetched failed: " + url);
            }
        }

        return count;
    }
}
