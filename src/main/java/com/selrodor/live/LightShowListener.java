/*
 * Callbacks a host implements to learn when a light show starts with its tone, ends, or is
 * canceled.
 */
package com.selrodor.live;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.selrodor.live.model.CUETone;

@Keep
public interface LightShowListener {
    @Keep
    public void onLightShowStarted(@NonNull final CUETone tone);
    @Keep
    public void onLightShowEnded();
    @Keep
    public void onLightShowCanceled();
}
