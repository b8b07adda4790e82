/*
 * Base receiver that turns the two trivia broadcasts into callbacks, which a subclass supplies by
 * implementing the two abstract methods.
 */
package com.selrodor.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public abstract class CUETriviaBroadcastReceiver extends BroadcastReceiver {

    @Keep
    public static final String ACTION_TRIVIA_COMPLETE = "com.selrodor.live.TRIVIA_COMPLETE";
    @Keep
    public static final String ACTION_TRIVIA_CANCELED = "com.selrodor.live.TRIVIA_CANCELED";

    /**
     * Int extras that onReceive reads from completion broadcasts.
     */
    @Keep
    public static final String EXTRA_TRIVIA_SCORE = "extra:score";
    @Keep
    public static final String EXTRA_TRIVIA_MAX_SCORE = "extra:max_score";

    /**
     * Any other action is ignored. Missing score extras read as 0, so a completion broadcast
     * without them reports 0 out of 0.
     */
    @Override
    public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        final String action = intent.getAction();
        if (ACTION_TRIVIA_CANCELED.equals(action)) {
            onTriviaCanceled();
        } else if (ACTION_TRIVIA_COMPLETE.equals(action)) {
            final int score = intent.getIntExtra(EXTRA_TRIVIA_SCORE, 0);
            final int maxScore = intent.getIntExtra(EXTRA_TRIVIA_MAX_SCORE, 0);
            onTriviaComplete(score, maxScore);
        }
    }

    /**
     * Indicates completion of the Trivia
     * @param score Score reported with the broadcast
     * @param maxScore Highest possible score reported with the broadcast
     */
    public abstract void onTriviaComplete(final int score, final int maxScore);

    /**
     * Indicates Trivia was canceled
     */
    public abstract void onTriviaCanceled();
}
