/*
 * Builds OkHttp clients whose connect, read and write timeouts all share one millisecond value,
 * and exposes one shared JSON media type. HttpClientFactory offers the same two calls as static
 * methods that forward to INSTANCE.
 */
package com.selrodor.live.utils.content;

import androidx.annotation.NonNull;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

/** Build HTTP clients and provide the JSON media type. */
public final class HttpClient {

    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    private HttpClient() {}

    public static final HttpClient INSTANCE = new HttpClient();

    /**
     * Each call returns a new client. The timeout is in milliseconds, and OkHttp reads 0 as no
     * timeout.
     */
    @NonNull
    public OkHttpClient createClient(final long timeout) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
    }
    public MediaType getJsonMediaType() { return jsonMediaType; }

    /** The static form the callers use (HttpClient.HttpClientFactory), handing on to INSTANCE. */
    public static final class HttpClientFactory {
        private HttpClientFactory() {}

        public static OkHttpClient createClient(final long timeout) { return INSTANCE.createClient(timeout); }

        public static MediaType mediaType() { return INSTANCE.getJsonMediaType(); }
    }
}
