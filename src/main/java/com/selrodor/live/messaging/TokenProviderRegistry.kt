package com.selrodor.live.messaging

/**
 * Keeps the token provider that the app registers at start.
 */
class TokenProviderRegistry {
    companion object {
        @Volatile
        var provider: TokenProvider? = null
            private set

        fun register(provider: TokenProvider) {
            this.provider = provider
        }
    }
}
