/*
 * Turns a tone broadcast into a trigger. Each received tone UUID is logged as an analytics event
 * and then passed to the callback, tagged with the BroadcastToneSource that owns this receiver and
 * that registers and unregisters it.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;

import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.broadcast.ToneBroadcastReceiver;

public final class BroadcastToneListener extends ToneBroadcastReceiver {

    final Context context;
    final CueToneLiveData.TriggerCallback callback;
    final BroadcastToneSource source;

    BroadcastToneListener(Context context, CueToneLiveData.TriggerCallback callback, BroadcastToneSource source) {
        this.context = context;
        this.callback = callback;
        this.source = source;
    }

    @Override
    protected void onToneReceived(String toneUUID) {
        // The parameter joins the wall-clock milliseconds and the UUID with a dash, e.g.
        // "12345-abc".
        Analytics.trackEvent(context, new AnalyticsEvent.Builder("event_bleTrigger")
                .addParam("timestampTrigger", (System.currentTimeMillis() + "-" + toneUUID))
                .build());
        // Broadcast tones carry no mode or latency, so both are passed as 0.
        callback.onTriggerHeard(0, toneUUID, 0, source);
    }

}
