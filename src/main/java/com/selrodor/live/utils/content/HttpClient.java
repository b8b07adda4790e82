package com.selrodor.live.utils.content;

import androidx.annotation.NonNull;

import f.x;
import f.y;

import java.util.concurrent.TimeUnit;

/** Build HTTP clients and provide the JSON media type. */
public final class HttpClient {

    /**
     * Built once and shared by every caller of getJsonMediaType.
     */
    private static final x jsonMediaType = x.c.b("application/json; charset=utf-8");

    private HttpClient() {}

    public static final HttpClient INSTANCE = new HttpClient();

    @NonNull
    public y createClient(final long timeout) {
        // Each call builds a new client; the one timeout, in milliseconds, goes to all three
        // builder calls.
        return new y.a()
                .b(timeout, TimeUnit.MILLISECONDS)
                .G(timeout, TimeUnit.MILLISECONDS)
                .H(timeout, TimeUnit.MILLISECONDS)
                .a();
    }
    public x getJsonMediaType() { return jsonMediaType; }
}
