/*
 * Callbacks a host implements to follow the selfie cam: its start with the tone, the Uri of a
 * captured photo, and its end.
 */
package com.selrodor.live;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.selrodor.live.model.CUETone;

@Keep
public interface SelfieCamListener {
    @Keep
    public void onSelfieCamStarted(@NonNull final CUETone tone);
    @Keep
    public void onSelfieCamResult(@NonNull final Uri photoUri);
    @Keep
    public void onSelfieCamEnded();
}
