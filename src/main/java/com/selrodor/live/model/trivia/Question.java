/*
 * Holds one trivia question parsed from JSON: the question text, four answers under separate keys,
 * the correct-answer number and a note. getAnswers gathers the four answer fields into an array on
 * its first call and caches it.
 */
package com.selrodor.live.model.trivia;

import com.google.gson.annotations.SerializedName;

public class Question {

    @SerializedName("question")
    private String mQuestion;

    @SerializedName("answerOne")
    private String mAnswerOne;

    @SerializedName("answerTwo")
    private String mAnswerTwo;

    @SerializedName("answerThree")
    private String mAnswerThree;

    @SerializedName("answerFour")
    private String mAnswerFour;

    /**
     * This field has no SerializedName, so it stays null until getAnswers builds it, unless the
     * JSON holds a key with the field's own name.
     */
    private String[] mAnswers;

    /**
     * This is 0 when the key is absent.
     */
    @SerializedName("correctAnswer")
    private int mCorrectAnswer;

    @SerializedName("note")
    private String mNote;

    public String[] getAnswers() {
        // The array is built only once, and later calls return the same array. A caller that
        // writes into it changes what every later caller sees, and a missing answer becomes a null
        // entry.
        if (mAnswers == null) {
            mAnswers = new String[4];
            mAnswers[0] = mAnswerOne;
            mAnswers[1] = mAnswerTwo;
            mAnswers[2] = mAnswerThree;
            mAnswers[3] = mAnswerFour;
        }
        return mAnswers;
    }

    public int getCorrectAnswer() {
        return mCorrectAnswer;
    }

    public String getNote() {
        return mNote;
    }

    public String getQuestion() {
        return mQuestion;
    }

}
