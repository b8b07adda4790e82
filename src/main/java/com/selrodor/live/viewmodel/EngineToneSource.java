/*
 * Tone source fed by the shared CUEEngine. start installs this object as the engine's receiver
 * callback and stop clears it. In between, each engine payload arrives in run, is parsed into a
 * CUETrigger, logged, and forwarded to the callback with its mode, raw indices and latency.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;

import com.selrodor.engine.CUEEngine;
import com.selrodor.engine.CUEReceiverCallbackInterface;
import com.selrodor.engine.CUETrigger;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;

public final class EngineToneSource extends ToneSource implements CUEReceiverCallbackInterface {

    private final Context context;

    public EngineToneSource(Context context, CueToneLiveData.TriggerCallback callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void start() {
        CUEEngine.getInstance().setReceiverCallback(this);
    }

    @Override
    public void stop() {
        CUEEngine.getInstance().setReceiverCallback(null);
    }

    @Override
    public void run(String payload) {
        final CUETrigger cueTrigger = CUETrigger.parse(payload);
        final int mode = cueTrigger.getMode();
        final String tone = cueTrigger.getRawIndices();
        // Mode 2 triggers skip the analytics event but are still forwarded below.
        if (2 != mode) {
            Analytics.trackEvent(context, new AnalyticsEvent.Builder("event_triggerHeard")
                    .addParam("timestampTrigger", (System.currentTimeMillis() + "-" + tone))
                    .build());
        }
        // The engine's latency is cast to long for the callback.
        getCallback().onTriggerHeard(mode, tone, (long) cueTrigger.getLatency(), this);
    }

    @Override
    public String getSourceName() {
        return "CUEEngineToneSource";
    }

}
