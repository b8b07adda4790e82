package com.selrodor.live.repository;

/**
 * Gives the client's part of the MQTT trigger topic "live/<topic>": the client's API key, the
 * value that the tone watcher's payload carries too.
 */
public final class TopicProvider {

    public static final Companion Companion = new Companion();

    private TopicProvider() {
    }

    public static final class Companion {
        private Companion() {
        }

        public final String getTopic() {
            return ApiKeyStore.instance.getApiKey();
        }
    }
}
