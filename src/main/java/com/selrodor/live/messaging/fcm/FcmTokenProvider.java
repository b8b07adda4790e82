package com.selrodor.live.messaging.fcm;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.messaging.TokenProvider;
import com.selrodor.live.messaging.TokenProviderRegistry;

/**
 * The SDK's way to the messaging token: asks the provider that the app registered.
 */
public final class FcmTokenProvider {
    private FcmTokenProvider() {
    }

    /**
     * @return the registered provider's token, or a LiveData that never gets one when the app
     * registered no provider
     */
    public static LiveData<String> getToken() {
        final TokenProvider provider = TokenProviderRegistry.Companion.getProvider();
        if (provider == null) {
            return new MutableLiveData<>();
        }
        return provider.getFcmToken();
    }
}
