/*
 * Describes a trivia game that Gson fills from JSON: colors as strings, phase durations as floats,
 * coupon, sponsor and result texts, the number of winners, and the question list. The color
 * getters parse their strings with Color.parseColor and fall back to INVALID_COLOR. The duration
 * getters scale by 1000 into longs. getLength combines the rules time with one cycle per question
 * of title time, question time and REVEAL_ANSWER_DELAY. setQuestions can replace the list after
 * parsing, which changes getLength.
 */
package com.selrodor.live.model.trivia;

import android.graphics.Color;
import android.text.TextUtils;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TriviaGame implements CUETriggerable {

    public static final int FIRST_QUESTION_START_DELAY = 1000;
    /**
     * getLength adds this once per question, on the same scale as the durations after they are
     * multiplied by 1000.
     */
    public static final int REVEAL_ANSWER_DELAY = 2000;

    /**
     * Returned by color getters when no color string is set. It is fully transparent black, not
     * white (-1), so that a white color is kept.
     */
    public static final int INVALID_COLOR = 0;

    /**
     * Color strings stay unparsed until their getter is called, so a bad value only fails when it
     * is read.
     */
    @SerializedName("navBarColor")
    private String mNavBarColor;

    @SerializedName("xButtonColor")
    private String mXButtonColor;

    @SerializedName("timerViewColorExpiring")
    private String mTimerViewColorExpiring;

    @SerializedName("timerViewColorForeground")
    private String mTimerViewColorForeground;

    @SerializedName("timerViewColorNormal")
    private String mTimerViewColorNormal;

    @SerializedName("selectedAnswerColor")
    private String mSelectedAnswerColor;

    /**
     * Raw JSON numbers; the matching getters multiply them by 1000 and truncate.
     */
    @SerializedName("rulesDisplayDuration")
    private float mRulesDisplayDuration;

    @SerializedName("questionTitleDisplayDuration")
    private float mQuestionTitleDisplayDuration;

    @SerializedName("questionDisplayDuration")
    private float mQuestionDisplayDuration;

    /**
     * This is 0 when the key is absent.
     */
    @SerializedName("numberOfWinners")
    private int mNumberOfWinners;

    @SerializedName("loserCouponURL")
    private String mLoserCouponURL;

    @SerializedName("winnerCouponURL")
    private String mWinnerCouponURL;

    /**
     * Kept as a String, not a boolean; hasConsolationPrize returns it unparsed.
     */
    @SerializedName("hasConsolationPrize")
    private String mHasConsolationPrize;

    @SerializedName("sponsorImageURL")
    private String mSponsorImageURL;

    @SerializedName("resultViewTitleCalculating")
    private String mResultViewTitleCalculating;

    @SerializedName("resultViewTitleLoser")
    private String mResultViewTitleLoser;

    @SerializedName("resultViewTitleWinner")
    private String mResultViewTitleWinner;

    @SerializedName("triviaQuestions")
    private List<Question> mQuestions;

    @SerializedName("clientID")
    private String mClientId;

    @SerializedName("note")
    private String mNote;

    @SerializedName("service")
    private CUEService service;

    public String getClientId() {
        return mClientId;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public long getLength() {
        // This needs the question list to be set, because a null list makes size() throw. For
        // example, with rules 5, title 2, question 10 and three questions, the result is 5000 +
        // (2000 + 10000 + 2000) * 3 = 47000; an empty list gives just the rules time.
        int questionCount = mQuestions.size();

        return getRulesDisplayDuration() + (getQuestionTitleDisplayDuration() + getQuestionDisplayDuration() +
                            REVEAL_ANSWER_DELAY) * questionCount;
    }

    public String getLoserCouponURL() {
        return mLoserCouponURL;
    }

    public int getNavBarColor() {
        // A null or empty string gives INVALID_COLOR, and Color.parseColor throws
        // IllegalArgumentException on a string it cannot read. Opaque black "#000000" parses to
        // 0xFF000000, which stays distinct from 0. "#00000000", however, parses to 0 and cannot be
        // told apart from INVALID_COLOR.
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

    public long getQuestionDisplayDuration() {
        // The result is truncated toward zero: 2.5 gives 2500 and 0.0005 gives 0.
        return (long) (1000 * mQuestionDisplayDuration);
    }

    public long getQuestionTitleDisplayDuration() {
        return (long) (1000 * mQuestionTitleDisplayDuration);
    }

    public List<Question> getQuestions() {
        // Returns the list itself, or null if it was never set.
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

    /**
     * This follows the same parse-or-INVALID_COLOR rule as getNavBarColor.
     */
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

    /**
     * The three timer colors, and the X button color below, each follow the getNavBarColor rule
     * separately, so one bad string fails only its own getter.
     */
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

    public String hasConsolationPrize() {
        return mHasConsolationPrize;
    }

    /**
     * The new list is used as it is; passing null makes getLength throw.
     */
    public void setQuestions(List<Question> questions) {
        this.mQuestions = questions;
    }

}
