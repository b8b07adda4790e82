/*
 * Callbacks a host implements to follow a trivia game: its start with the tone, its end with
 * whether it was won, or its cancellation.
 */
package com.selrodor.live;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.selrodor.live.model.CUETone;

@Keep
public interface TriviaGameListener {
    @Keep
    public void onTriviaGameStarted(@NonNull final CUETone tone);
    @Keep
    public void onTriviaGameEnded(final boolean isWon);
    @Keep
    public void onTriviaGameCanceled();
}
