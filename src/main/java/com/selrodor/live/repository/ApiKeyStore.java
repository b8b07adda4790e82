/*
 * Keeps the API key in the private preferences file cue_config, behind one shared instance. init
 * has to run first. It stores the application context and opens the preferences, and until then
 * getApiKey and setApiKey throw through the uninitialized-property check. Reads fall back to a key
 * from string resources, and writes store or remove an override of it.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrodor.live.StringRes;

import kotlin.jvm.internal.Intrinsics;

public final class ApiKeyStore {
    public static final ApiKeyStore instance = new ApiKeyStore();
    private static Context appContext;
    private static SharedPreferences prefs;

    private ApiKeyStore() {
    }

    // Falls back to the bundled key when no key has been stored.
    public final String getApiKey() {
        String fall = getAppContext().getString(StringRes.cue_client_api_key);
        Intrinsics.checkNotNullExpressionValue(fall, "context.getString(R.string.cue_client_api_key)");
        String stored = getPrefs().getString("cue:apiKey", fall);
        // The null guard keeps the result non-null even though getString already receives the
        // fallback as its default.
        return stored != null ? stored : fall;
    }

    public final void setApiKey(String apiKey) {
        if (apiKey == null) {
            // Removing the entry instead of storing a value makes the next getApiKey return the
            // bundled key. apply updates the in-memory values at once and writes to disk in the
            // background.
            getPrefs().edit().remove("cue:apiKey").apply();
        } else {
            getPrefs().edit().putString("cue:apiKey", apiKey).apply();
        }
    }

    private final Context getAppContext() {
        Context context = appContext;
        if (context != null) {
            return context;
        }
        // throwUninitializedPropertyAccessException always throws, so the throw null after it only
        // satisfies the rule that a value-returning method must not fall through.
        Intrinsics.throwUninitializedPropertyAccessException("context");
        throw null;
    }

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The application context is kept so the static field does not hold on to an Activity.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
        appContext = applicationContext;
        // The file name must match on every run or stored keys are not found.
        SharedPreferences sharedPreferences = getAppContext().getSharedPreferences("cue_config", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPreferences(PREF_CONFIG_FILENAME, Context.MODE_PRIVATE)");
        prefs = sharedPreferences;
    }

    private final SharedPreferences getPrefs() {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences != null) {
            return sharedPreferences;
        }
        Intrinsics.throwUninitializedPropertyAccessException("prefs");
        throw null;
    }
}
