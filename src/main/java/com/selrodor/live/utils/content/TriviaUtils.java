/*
 * Helpers for trivia screens: opening a prize link in a viewer app and formatting the result title
 * from a rank, either as "rank of total" or as a percentage depending on the CUEData setting.
 */
package com.selrodor.live.utils.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selrodor.live.StringRes;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.repository.ScoreRepository;

import org.jetbrains.annotations.NotNull;

public final class TriviaUtils {
    private TriviaUtils() {
    }

    public static final TriviaUtils INSTANCE = new TriviaUtils();

    public final static void openPrizeUrl(
            @NotNull Context context,
            @NotNull String prizeUrl
    ) {
        Intent triggerUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(prizeUrl));
        context.startActivity(triggerUrl);
    }

    public final static String buildResultTitle(
            @NotNull Context context,
            @NotNull CUEData cueData,
            @NotNull String title,
            @NotNull ScoreRepository.Rank rank
    ) {
        String resultTitle;
        // A negative rank is treated as a failed lookup and shows the error title.
        if (rank.getRank() < 0) {
            resultTitle = context.getString(StringRes.trivia_form_result_title_error);
        } else if (cueData.getTriviaPercentage()) {
            // Integer percent clamped to at least 1. Example: rank 1 of 500 gives 100/500 = 0, so
            // 1 is shown; rank 30 of 200 gives 15. getOf() must be non-zero.
            int percent = Math.max(100 * rank.getRank() / rank.getOf(), 1);

            resultTitle = context.getString(
                    StringRes.trivia_form_result_title_percents_template,
                    title,
                    percent
            );
        } else {
            resultTitle = context.getString(
                    StringRes.trivia_form_result_title_template,
                    title,
                    rank.getRank(),
                    rank.getOf()
            );
        }

        return resultTitle;
    }

    public final static int getTriviaScore(@NotNull TriviaGame triviaGame) {
        return 1000;
    }
}
