package com.selrodor.token;

import java.nio.charset.StandardCharsets;

/**
 * Makes the token that a trigger is relayed as over BLE: the trigger symbol's UTF-8 bytes, the
 * same bytes that SymbolCodec.indicesToBytes gives for the engine's raw indices, so that one
 * decoder reads both.
 */
public final class CueTokenFactory {

    private CueTokenFactory() {
    }

    public static byte[] from(String trigger) {
        return trigger.getBytes(StandardCharsets.UTF_8);
    }
}
