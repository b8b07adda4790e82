/*
 * Turns a JSON string into CUEData with a Gson instance that uses a custom deserializer for Flash
 * values. Any exception thrown while parsing is caught and null is returned, so callers must treat
 * null as a parse failure. The failure message is logged when debug is set and reported to
 * analytics unless test mode is on.
 */
package com.selrodor.live.repository.datasource;

import android.content.Context;
import android.util.Log;

import com.selrodor.live.InitState;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.utils.Matchers;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kotlin.jvm.internal.Intrinsics;

public final class CueDataParser {
    private final Context context;
    private boolean debug;
    private final Gson gson;
    private final String tag;

    public CueDataParser(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.tag = "CUEDataReposiotory";
        // The registered adapter applies wherever a Flash appears in the parsed tree, not only at
        // the top level.
        Gson gson = new GsonBuilder().registerTypeAdapter(Flash.class, new Matchers.FlashDeserializer()).create();
        Intrinsics.checkNotNullExpressionValue(gson, "GsonBuilder()\n            .registerTypeAdapter(Flash::class.java, CUEFlashDeserializer())\n            .create()");
        this.gson = gson;
    }

    public final CUEData parseData(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            return this.gson.fromJson(data, CUEData.class);
        } catch (Exception e) {
            // stringPlus writes "null" when the exception has no message, so the text always
            // starts with the fixed prefix.
            String message = Intrinsics.stringPlus("Fail to parse JSON ", e.getMessage());
            if (this.debug) {
                Log.e(this.tag, message, e);
            }
            // Errors go to analytics except in test mode; there they are only logged, and only
            // when debug logging is on.
            if (!InitState.testMode.get()) {
                Analytics.trackErrorWithThrowable(this.context, message, e);
            }
            return null;
        }
    }
}
