/*
 * Turns analytics broadcasts into callbacks. onReceive dispatches on the intent action, and
 * subclasses implement onEvent and onError to do the actual tracking. An event broadcast yields
 * its name plus the remaining extras. An error broadcast yields its message and throwable. A
 * breadcrumb broadcast is read but reaches no callback.
 */
package com.selrodor.live.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class AnalyticsReceiver extends BroadcastReceiver {

    /**
     * Final so subclasses cannot change the dispatch. An intent without an action is dropped
     * before any extras are read.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Bundle params = intent.getExtras();
        switch (action) {
            case "com.selrodor.live.analytics.TRACK_EVENT":
                String name = intent.getStringExtra("cue:analytics:name");
                // Removes the name key from a copy of the extras, so the intent's own bundle keeps
                // it. For example, extras {name: "play", id: "7"} give onEvent("play", {id: "7"}).
                Bundle args = new Bundle(params);
                args.remove("cue:analytics:name");
                onEvent(name, args);
                break;
            case "com.selrodor.live.analytics.TRACK_ERROR":
                String msg = intent.getStringExtra("cue:error:message");
                // When no throwable was attached, the extra is absent and onError receives null.
                Throwable throwable = (Throwable) intent.getSerializableExtra("cue:error:throwable");
                onError(msg, throwable);
                break;
            case "com.selrodor.live.analytics.SET_BREADCRUMB":
                if (params == null) {
                    break;
                }
                for (String key : params.keySet()) {
                    // breadcrumbs are not handled
                }
                break;
            default:
                break;
        }
    }

    protected abstract void onEvent(String name, Bundle params);

    protected abstract void onError(String msg, Throwable throwable);
}
