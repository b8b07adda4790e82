package com.selrodor.live.messaging;

import androidx.lifecycle.LiveData;

/**
 * Hands the app's messaging token to the SDK; the app registers its provider with
 * {@link TokenProviderRegistry}.
 */
public interface TokenProvider {
    LiveData<String> getFcmToken();
}
