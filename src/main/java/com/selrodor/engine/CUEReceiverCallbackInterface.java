/*
 * Callback that receives each payload the engine reports to the application.
 */
package com.selrodor.engine;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public interface CUEReceiverCallbackInterface {
    @Keep
    void run(@Nullable String payload);
}
