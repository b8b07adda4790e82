package com.selrodor.live.model.trivia;

import android.graphics.Color;
import android.text.TextUtils;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.u.c_2;

import java.util.List;

/**
 * Trivia game; durations arrive in seconds as floats and colors as strings, both converted on
 * access.
 */
public class TriviaGame implements CUETriggerable {

    public static final int FIRST_QUESTION_START_DELAY = 1000;
    public static final int REVEAL_ANSWER_DELAY = 2000;

    /**
     * Returned by color getters when no color string is set.
     */
    public static final int INVALID_COLOR = -1;

    @c_2("navBarColor")
    private String mNavBarColor;

    @c_2("xButtonColor")
    private String mXButtonColor;

    @c_2("timerViewColorExpiring")
    private String mTimerViewColorExpiring;

    @c_2("timerViewColorForeground")
    private String mTimerViewColorForeground;

    @c_2("timerViewColorNormal")
    private String mTimerViewColorNormal;

    @c_2("selectedAnswerColor")
    private String mSelectedAnswerColor;

    @c_2("rulesDisplayDuration")
    private float mRulesDisplayDuration;

    @c_2("questionTitleDisplayDuration")
    private float mQuestionTitleDisplayDuration;

    @c_2("questionDisplayDuration")
    private float mQuestionDisplayDuration;

    @c_2("numberOfWinners")
    private int mNumberOfWinners;

    @c_2("loserCouponURL")
    private String mLoserCouponURL;

    @c_2("winnerCouponURL")
    private String mWinnerCouponURL;

    @c_2("hasConsolationPrize")
    private String mHasConsolationPrize;

    @c_2("sponsorImageURL")
    private String mSponsorImageURL;

    @c_2("resultViewTitleCalculating")
    private String mResultViewTitleCalculating;

    @c_2("resultViewTitleLoser")
    private String mResultViewTitleLoser;

    @c_2("resultViewTitleWinner")
    private String mResultViewTitleWinner;

    @c_2("triviaQuestions")
    private List<Question> mQuestions;

    @c_2("clientID")
    private String mClientId;

    @c_2("note")
    private String mNote;

    @c_2("service")
    private CUEService service;

    public String getClientId() {
        return mClientId;
    }

    @Override
    public int getType() {
        return 4;
    }

    /**
     * Throws NullPointerException when no questions were bound. Each question adds title, question
     * and a fixed 2000 ms reveal delay, after the rules time. Example: rules 5 s, title 2 s,
     * question 10 s, 3 questions give 5000 + (2000+10000+2000)*3 = 47000.
     */
    @Override
    public long getLength() {
        int questionCount = mQuestions.size();

        return getRulesDisplayDuration() + (getQuestionTitleDisplayDuration() + getQuestionDisplayDuration() +
                            REVEAL_ANSWER_DELAY) * questionCount;
    }

    public String getLoserCouponURL() {
        return mLoserCouponURL;
    }

    /**
     * Null or empty strings give INVALID_COLOR; a non-empty string that Color.parseColor cannot
     * read throws IllegalArgumentException instead.
     */
    public int getNavBarColor() {
        if (!TextUtils.isEmpty(mNavBarColor)) {
            return Color.parseColor(mNavBarColor);
        }
        return INVALID_COLOR;
    }

    public String getNote() {
        return mNote;
    }

    public int getNumberOfWinners() {
        return mNumberOfWinners;
    }

    /**
     * Seconds to milliseconds, truncated: 7.5 gives 7500.
     */
    public long getQuestionDisplayDuration() {
        return (long) (1000 * mQuestionDisplayDuration);
    }

    public long getQuestionTitleDisplayDuration() {
        return (long) (1000 * mQuestionTitleDisplayDuration);
    }

    public List<Question> getQuestions() {
        return mQuestions;
    }

    public String getResultViewTitleCalculating() {
        return mResultViewTitleCalculating;
    }

    public String getResultViewTitleLoser() {
        return mResultViewTitleLoser;
    }

    public String getResultViewTitleWinner() {
        return mResultViewTitleWinner;
    }

    public long getRulesDisplayDuration() {
        return (long) (1000 * mRulesDisplayDuration);
    }

    public int getSelectedAnswerColor() {
        if (!TextUtils.isEmpty(mSelectedAnswerColor)) {
            return Color.parseColor(mSelectedAnswerColor);
        }
        return INVALID_COLOR;
    }

    @Override
    public CUEService getService() {
        return service;
    }

    public String getSponsorImageURL() {
        return mSponsorImageURL;
    }

    public int getTimerViewColorExpiring() {
        if (!TextUtils.isEmpty(mTimerViewColorExpiring)) {
            return Color.parseColor(mTimerViewColorExpiring);
        }
        return INVALID_COLOR;
    }

    public int getTimerViewColorForeground() {
        if (!TextUtils.isEmpty(mTimerViewColorForeground)) {
            return Color.parseColor(mTimerViewColorForeground);
        }
        return INVALID_COLOR;
    }

    public int getTimerViewColorNormal() {
        if (!TextUtils.isEmpty(mTimerViewColorNormal)) {
            return Color.parseColor(mTimerViewColorNormal);
        }
        return INVALID_COLOR;
    }

    public String getWinnerCouponURL() {
        return mWinnerCouponURL;
    }

    public int getXButtonColor() {
        if (!TextUtils.isEmpty(mXButtonColor)) {
            return Color.parseColor(mXButtonColor);
        }
        return INVALID_COLOR;
    }

    /**
     * The value is a raw string from JSON, not a parsed boolean.
     */
    public String hasConsolationPrize() {
        return mHasConsolationPrize;
    }

    /**
     * Replaces the list reference, which getLength then reads; passing null makes getLength throw.
     */
    public void setQuestions(List<Question> mQuestions) {
        this.mQuestions = mQuestions;
    }

}
