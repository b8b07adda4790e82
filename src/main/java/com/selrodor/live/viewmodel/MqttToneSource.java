/*
 * Tone source that listens on an MQTT topic built from TopicProvider and schedules each received
 * trigger against a corrected clock. CUEData updates decide whether MQTT is in use and whether it
 * is a dry run, and the first enabling update starts the subscription. onMessage parses the JSON
 * payload and logs analytics. It then either drops the trigger in dry-run mode or fires the
 * callback, now or after a delay on the handler's thread. start and stop share the started flag
 * with onCueDataUpdated.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CueMqttPayload;
import com.selrodor.live.repository.CUEMqttRepository;
import com.selrodor.live.repository.TopicProvider;
import com.selrodor.live.utils.TimeUtils;
import com.google.gson.Gson;

public final class MqttToneSource extends ToneSource implements CUEMqttRepository.MessageListener {

    private static final String TAG = "CUEMqttToneSource";
    private static final boolean DEBUG = false;

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Companion has no members and a private constructor; this static instance is the one exposed.
     */
    public static final Companion Companion = new Companion();

    private final Handler handler;
    private final Context appContext;
    private final CUEMqttRepository mqttClient;
    private final Gson gson;
    private final String topic;
    private boolean mqttEnabled;
    private boolean started;
    private boolean dryRun;

    public MqttToneSource(Context context, CueToneLiveData.TriggerCallback callback) {
        super(callback);
        this.appContext = context.getApplicationContext();
        this.topic = "live/" + TopicProvider.Companion.getTopic();
        this.gson = new Gson();
        this.mqttClient = new CUEMqttRepository(context);
        // Handler() binds to the looper of the thread that constructs this source, so delayed
        // triggers run on that thread.
        this.handler = new Handler();
    }

    @Override
    public void onMessage(String topic, String data) {
        if (DEBUG)
            Log.d(TAG, "payload topic=" + topic + " data=" + data);
        // Empty or null messages are ignored before parsing.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        final CueMqttPayload payload = gson.fromJson(data, CueMqttPayload.class);
        final String trigger = payload.getTrigger();
        Analytics.trackEvent(appContext, new AnalyticsEvent.Builder(
                "event_mqtt_triggerHeard")
                .addParam("timestampTrigger", (System.currentTimeMillis() + "-" + trigger))
                .build());
        if (DEBUG)
            Log.i(TAG, "isDryRun=" + dryRun);
        // In dry-run mode the analytics event above is still recorded, but the callback is never
        // reached.
        if (dryRun) {
            return;
        }
        // check for timeout
        final long now = TimeUtils.INSTANCE.getTrueTimeMillis();
        if (DEBUG) {
            final long systemTime = System.currentTimeMillis();
            Log.d(TAG, "now system=" + systemTime + " truetime=" + now + " diff=" + (systemTime - now));
        }
        if (DEBUG)
            Log.d(TAG, "timestamp=" + payload.getTimestamp() + " delay=" + payload.getDelay());
        // Milliseconds until the trigger is due. With timestamp 10000, now 9500 and delay 200 this
        // gives 700, so the callback is posted 700 ms later with latency 0. With timestamp 9000 it
        // gives -300, so the trigger fires at once with latency 300.
        long timeOut = payload.getTimestamp() - now + payload.getDelay();
        if (DEBUG)
            Log.d(TAG, "timestamp - now = " + (payload.getTimestamp() - now));
        if (DEBUG)
            Log.d(TAG, "trigger timeout=" + timeOut);
        if (timeOut > 0) {
            // trigger later
            handler.postDelayed(() -> getCallback().onTriggerHeard(
                    0,
                    trigger,
                    0,
                    MqttToneSource.this
            ), timeOut);
        } else {
            // trigger now
            getCallback().onTriggerHeard(
                    0,
                    trigger,
                    -timeOut,
                    MqttToneSource.this
            );
        }
    }

    @Override
    public void onCueDataUpdated(CUEData cueData) {
        super.onCueDataUpdated(cueData);
        // Either flag enables MQTT, so a dry run still subscribes and receives messages.
        this.mqttEnabled = cueData.getUsesMqtt() || cueData.getUsesMqttDryRun();
        this.dryRun = cueData.getUsesMqttDryRun();
        if (DEBUG)
            Log.i(TAG, "MQTT is enabled=" + mqttEnabled + " isStarted=" + started);
        // started keeps repeated CUEData updates from subscribing twice.
        if (mqttEnabled && !started) {
            start();
        }
    }

    @Override
    public void start() {
        if (!mqttEnabled) {
            return;
        }
        this.started = true;
        mqttClient.subscribe(topic, this);
    }

    @Override
    public void stop() {
        mqttClient.unsubscribe(topic, this);
        started = false;
    }

    @Override
    public String getSourceName() {
        return TAG;
    }

}
