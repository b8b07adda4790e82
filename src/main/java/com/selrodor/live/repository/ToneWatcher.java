/*
 * Publishes detected tones as Gson JSON to the MQTT topic watcher, together with the API key
 * current at the time. Flags copied from CUEData by updateFlags decide whether anything is sent.
 * Until updateFlags runs, both flags are false and publishTone does nothing.
 */
package com.selrodor.live.repository;

import android.content.Context;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUEToneWatcherPayload;
import com.google.gson.Gson;

import kotlin.jvm.internal.Intrinsics;

public final class ToneWatcher {
    private final Context appContext;
    private final Gson gson;
    private final CUEMqttRepository mqttClient;
    private final String topic;
    private boolean usesMqtt;
    private boolean usesMqttDryRun;

    public ToneWatcher(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.appContext = context.getApplicationContext();
        this.mqttClient = new CUEMqttRepository(context);
        this.topic = "watcher";
        this.gson = new Gson();
    }

    public final void updateFlags(CUEData cueData) {
        Intrinsics.checkNotNullParameter(cueData, "cueData");
        // Dry run alone also sets usesMqtt, but publishTone skips whenever dry run is set.
        // Publishing therefore happens only when getUsesMqtt is true and dry run is false. For
        // example, a dry run with no real MQTT gives true and true, so nothing is sent.
        this.usesMqtt = cueData.getUsesMqtt() || cueData.getUsesMqttDryRun();
        this.usesMqttDryRun = cueData.getUsesMqttDryRun();
    }

    public final void publishTone(CUETone tone) {
        Intrinsics.checkNotNullParameter(tone, "tone");
        if (this.usesMqtt && !this.usesMqttDryRun) {
            String trigger = tone.getTrigger();
            Intrinsics.checkNotNullExpressionValue(trigger, "tone.trigger");
            // Uses the API key current at publish time; the timestamp is the payload's default, the
            // true time when it is built.
            this.mqttClient.publish(this.topic, this.gson.toJson(new CUEToneWatcherPayload(trigger, ApiKeyStore.instance.getApiKey())));
        }
    }
}
