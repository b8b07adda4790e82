/*
 * Downloads the CUE data for an API key as a string. The nested UrlFactory builds the URL by
 * formatting a string-resource template with the key. A new OkHttp client is created per call with
 * a 60000 ms timeout. A non-success status, a missing body or an IOException each yields null
 * instead of an exception.
 */
package com.selrodor.live.repository.datasource;

import android.content.Context;
import android.util.Log;

import com.selrodor.live.StringRes;
import com.selrodor.live.utils.IoUtils;
import com.selrodor.live.utils.content.HttpClient;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class NetworkDataSource {
    public static final UrlFactory companion = new UrlFactory(null);
    private final Context context;
    private boolean debug;
    private final String tag;
    private final long timeoutMs;

    public NetworkDataSource(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.tag = "CUENetworkDataRepository";
        this.timeoutMs = 60000L;
    }

    public final String fetchData(String apiKey) {
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        String endpoint = UrlFactory.buildUrl(companion, this.context, apiKey);
        // The 60000 ms value is passed to the factory on every call, and a fresh client is built
        // each time.
        OkHttpClient client = HttpClient.HttpClientFactory.createClient(this.timeoutMs);
        Request request = new Request.Builder().addHeader("Accept-Encoding:", "gzip").url(endpoint).build();
        // Try-with-resources closes the response after the body has been read, so the stream must
        // be consumed inside this block.
        try (Response response = client.newCall(request).execute()) {
            // isSuccessful is true only for codes 200 to 299. Any other status returns null
            // without reading the body.
            if (!response.isSuccessful()) {
                return null;
            }
            ResponseBody body = response.body();
            if (body == null) {
                return null;
            }
            return IoUtils.readStreamAsString(body.byteStream());
        } catch (IOException e) {
            // Both branches return null, and the debug flag only decides whether a warning is
            // logged.
            if (this.debug) {
                Log.w(this.tag, Intrinsics.stringPlus("Fail to download data: ", e.getMessage()), e);
                return null;
            }
            return null;
        }
    }

    public static final class UrlFactory {
        private UrlFactory() {
        }

        public UrlFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private final String templateUrl(Context context, String apiKey) {
            // getString substitutes the key into the template's format placeholder.
            String url = context.getString(StringRes.cue_endpoint_url_template, apiKey);
            Intrinsics.checkNotNullExpressionValue(url, "context.getString(R.string.cue_endpoint_url_template, apiKey)");
            return url;
        }

        /**
         * The static helper takes the companion instance explicitly and delegates to its private
         * template method.
         */
        public static final String buildUrl(UrlFactory factory, Context context, String apiKey) {
            return factory.templateUrl(context, apiKey);
        }
    }
}
