/*
 * Checks the text TriviaUtils.buildResultTitle builds from a rank, the event data's
 * triviaPercentage switch and a lead-in title, under Robolectric so string resources resolve
 * through the application context. Each test makes its CUEData by parsing one-field JSON with
 * Gson, so every other field keeps its default.
 */
package com.selrodor.live.utils.content;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.ScoreRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The trivia result title: rank of total, or a percentage when the data asks for it, or the error
 * title when no rank came.
 */
@RunWith(RobolectricTestRunner.class)
public class TriviaUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static CUEData data(boolean percentage) {
        return new Gson().fromJson("{\"triviaPercentage\":" + percentage + "}", CUEData.class);
    }

    @Test
    public void theTitleGivesTheRankOfTheTotal() {
        assertEquals("You won! You ranked 3 of 200.", TriviaUtils.buildResultTitle(context, data(false),
                "You won!", new ScoreRepository.Rank(3, 200)));
    }

    @Test
    public void thePercentageFormIsAtLeastOnePercent() {
        // 30 of 200 is 15 percent; 1 of 500 is 0.2 percent, which the title shows as 1, so a top
        // rank never reads as 0%.
        assertEquals("So close! You are in the top 15%.", TriviaUtils.buildResultTitle(context, data(true),
                "So close!", new ScoreRepository.Rank(30, 200)));
        assertEquals("You won! You are in the top 1%.", TriviaUtils.buildResultTitle(context, data(true),
                "You won!", new ScoreRepository.Rank(1, 500)));
    }

    @Test
    public void noRankGivesTheErrorTitle() {
        // timeoutRank comes from the Kotlin companion of Rank; with it the lead-in title is
        // dropped and only the error text remains.
        assertEquals("We could not get your rank", TriviaUtils.buildResultTitle(context, data(false),
                "You won!", ScoreRepository.Rank.Companion.timeoutRank()));
    }
}
