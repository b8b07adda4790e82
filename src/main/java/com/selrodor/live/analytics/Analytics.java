package com.selrodor.live.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;

/**
 * Utility class to send events and errors to the analytics.
 * Events are sent through the local broadcast and the app performs the actual tracking.
 */
public class Analytics {

    private static final String ACTION_TRACK_EVENT = "com.selrodor.live.analytics.TRACK_EVENT";
    private static final String ACTION_TRACK_ERROR = "com.selrodor.live.analytics.TRACK_ERROR";
    private static final String ACTION_SET_BREADCRUMB = "com.selrodor.live.analytics.SET_BREADCRUMB";

    /**
     * These keys must match the literals AnalyticsReceiver reads; renaming one here silently
     * breaks delivery of that field.
     */
    private static final String KEY_ERROR_MSG = "cue:error:message";
    private static final String KEY_ERROR_THROWABLE = "cue:error:throwable";
    private static final String KEY_ANALYTICS_NAME = "cue:analytics:name";

    /**
     * Sends an event to the analytics
     * @param event details of the event
     */
    public static void trackEvent(Context context, AnalyticsEvent event) {
        Intent intent = new Intent(ACTION_TRACK_EVENT);
        intent.putExtra(KEY_ANALYTICS_NAME, event.getName());
        Map<String, String> params = event.getParams();
        // Params share the extras with the name key, so a param named "cue:analytics:name"
        // overwrites the event name.
        for (String key : params.keySet()) {
            intent.putExtra(key, params.get(key));
        }
        // Broadcast is local to this process, so only receivers registered through
        // registerReceiver get it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends an error log to the analytics
     * @param msg text message
     */
    public static void trackError(Context context, String msg) {
        trackErrorWithThrowable(context, msg, null);
    }

    /**
     * Sends an error log to the analytics
     * @param msg text message
     * @param throwable exception to record
     */
    public static void trackErrorWithThrowable(Context context, String msg, Throwable throwable) {
        Intent intent = new Intent(ACTION_TRACK_ERROR);
        intent.putExtra(KEY_ERROR_MSG, msg);
        // A null throwable is still put, and the receiver then reads it back as null.
        intent.putExtra(KEY_ERROR_THROWABLE, throwable);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Registers a receiver for the analytics broadcasts
     * @param context to get broadcast registrar
     * @param receiver that will be triggered when broadcasts are received
     */
    public static <T extends AnalyticsReceiver> void registerReceiver(Context context, T receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TRACK_EVENT);
        filter.addAction(ACTION_TRACK_ERROR);
        filter.addAction(ACTION_SET_BREADCRUMB);
        // Registration covers all three actions in one filter; a receiver sees events, errors and
        // breadcrumbs alike.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, filter);
    }

    /**
     * Leaves a breadcrumb as a key value string pair
     * @param context to send broadcast
     * @param key of the breadcrumb
     * @param value of the breadcrumb
     */
    public static void setBreadcrumb(Context context, String key, String value) {
        Intent intent = new Intent(ACTION_SET_BREADCRUMB);
        // The key goes in as a raw extra, so a breadcrumb key can collide with any other extra
        // name.
        intent.putExtra(key, value);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
