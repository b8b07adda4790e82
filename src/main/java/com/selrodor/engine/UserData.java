/*
 * Stores string settings in a private SharedPreferences file named "cue" held in a static field.
 * init must run before getValue or setValue, which otherwise hit a null sPref. getValue gives an
 * empty string for missing keys, and apply writes asynchronously.
 */
package com.selrodor.engine;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

@Keep
class UserData {
    static final String GUID = "cue_engine_guid";
    private static final String CUE_PREF_FILENAME = "cue";
    private static SharedPreferences sPref;

    @Keep
    public UserData() {
    }

    @Keep
    String getValue(String key) {
        return sPref.getString(key, "");
    }

    @Keep
    public void setValue(String key, String value) {
        sPref.edit().putString(key, value).apply();
    }

    static void init(Context appContext) {
        UserData.sPref = appContext.getSharedPreferences(CUE_PREF_FILENAME, Context.MODE_PRIVATE);
    }
}
