package com.selrodor.engine;

import androidx.annotation.Keep;

/**
 * Called by the engine when refreshPayloads has finished.
 */
@Keep
public interface CUERefreshPayloadsCompletionHandlerInterface {
    @Keep
    void run();
}
