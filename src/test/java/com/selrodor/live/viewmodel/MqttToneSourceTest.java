/*
 * Runs CUEToneViewModel against a real MQTT broker: a plain client in the test plays the show,
 * publishing retained trigger messages on live/<api key> and collecting what the app publishes on
 * the watcher topic. Each test takes a fresh random API key, so retained messages and watcher
 * payloads from other runs don't match, and tearDown clears the retained trigger with an empty
 * retained message. Analytics event names are captured to learn when a message was heard even if
 * no tone follows. The app's own MQTT client is reached by reflection to follow its connection
 * state.
 */
package com.selrodor.live.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrodor.live.StringRes;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsReceiver;
import com.selrodor.live.broadcast.ToneBroadcastReceiver;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.repository.MqttBroker;
import com.selrodor.live.repository.datasource.CueDataParser;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * MQTT triggers and the tone watcher through CUEToneViewModel, against mosquitto on this machine
 * (MqttBroker starts it when it isn't running). The show's side is a plain mqttv3 client.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttToneSourceTest {
    private Application app;
    private String apiKey;
    private MqttClient show;
    private CUEToneViewModel model;
    private final List<CUETone> tones = new ArrayList<>();
    private final Observer<CUETone> observer = tones::add;
    private final List<String> events = new ArrayList<>();
    /**
     * Filled on the MQTT client's callback thread while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<JsonObject> watched = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String url = app.getString(StringRes.cue_mqtt_connection_url);
        // ensureRunning starts the broker when none answers at the app's configured URL, so the
        // test and app clients meet on the same one.
        MqttBroker.ensureRunning(url);
        // the key as CUEInitializer stores it before the view models are made
        apiKey = "mqtt-" + UUID.randomUUID();
        ApiKeyStore.instance.init(app);
        ApiKeyStore.instance.setApiKey(apiKey);
        // Only event names are kept; heardOverMqtt looks for one of them.
        Analytics.registerReceiver(app, new AnalyticsReceiver() {
            @Override protected void onEvent(String name, Bundle params) { events.add(name); }
            @Override protected void onError(String msg, Throwable throwable) { }
        });
        // MemoryPersistence keeps the test client's session off disk; a generated id keeps it
        // apart from the app's client.
        show = new MqttClient(url, MqttClient.generateClientId(), new MemoryPersistence());
        show.connect();
        // Each payload is parsed as a JSON object on the client's thread; getAsJsonObject throws
        // there for any other JSON.
        show.subscribe("watcher", (topic, message) ->
                watched.add(JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));
    }

    @After
    public void tearDown() throws Exception {
        // model stays null when startApp never ran.
        if (model != null) model.getTrigger().removeObserver(observer);
        // clears the retained trigger
        show.publish("live/" + apiKey, new byte[0], 1, true);
        // close is called only after disconnect, releasing the client's resources.
        show.disconnect();
        show.close();
    }

    /** A CUEToneViewModel on the sample event data with the given MQTT switches, observed. */
    private void startApp(boolean usesMqtt, boolean dryRun) throws Exception {
        // The switches are set by text replacement, so they take effect only if the sample file
        // spells them exactly as "usesMqtt": false with one space; otherwise the JSON is left
        // unchanged.
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/events/sample-event-key.json")), StandardCharsets.UTF_8)
                .replace("\"usesMqtt\": false", "\"usesMqtt\": " + usesMqtt)
                .replace("\"usesMqttDryRun\": false", "\"usesMqttDryRun\": " + dryRun);
        model = new CUEToneViewModel(app);
        model.bindCueData(new MutableLiveData<>(new CueDataParser(app).parseData(json)));
        model.getTrigger().observeForever(observer);
    }

    /** Sends a trigger message as the show does; retained, so it also reaches a later subscription. */
    private void sendTrigger(long date, int delaySeconds, String trigger) throws Exception {
        // Built by hand with the trigger quoted but not escaped, so a trigger must not contain a
        // quote; date is milliseconds since the epoch and delay_s seconds.
        String message = "{\"date\":" + date + ",\"delay_s\":" + delaySeconds + ",\"trigger\":\"" + trigger + "\"}";
        // QoS 1 and retained: the broker keeps the last message of the topic and delivers it to a
        // client that subscribes later.
        show.publish("live/" + apiKey, message.getBytes(StandardCharsets.UTF_8), 1, true);
    }

    private void await(String what, BooleanSupplier done) throws InterruptedException {
        // Fails at 10 s naming what it waited for; between checks it idles the main looper so
        // callbacks posted from MQTT threads run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The MQTT client of the view model's MQTT source. */
    private MqttAsyncClient appClient() throws Exception {
        // Walks private fields: the trigger LiveData's handlers list, whose third entry is taken
        // as the MQTT source, then its mqttClient wrapper and that wrapper's client. Renaming any
        // of them or reordering the handlers breaks this lookup.
        Object source = ((List<?>) field(model.getTrigger(), "handlers")).get(2);
        return (MqttAsyncClient) field(field(source, "mqttClient"), "client");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, so each
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private boolean heardOverMqtt() {
        // The analytics event named for a heard MQTT trigger, used to wait for a message that
        // yields no tone.
        return events.contains("event_mqtt_triggerHeard");
    }

    private boolean watchedOurKey() {
        for (JsonObject payload : watched) {
            // A payload without apiKey makes get return null and this line throw.
            if (apiKey.equals(payload.get("apiKey").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void messageOnTheLiveTopicBecomesTheTone() throws Exception {
        startApp(true, false);
        // Dated now with no delay, so the tone is due at once.
        sendTrigger(System.currentTimeMillis(), 0, "1.2.1");
        await("the tone", () -> !tones.isEmpty());
        CUETone tone = tones.get(0);
        assertEquals(102, tone.getId());
        assertEquals(2, tone.getType());
        assertEquals("1.2.1", tone.getTrigger());
    }

    @Test
    public void toneFromAnotherSourceIsPublishedOnWatcher() throws Exception {
        startApp(true, false);
        long before = System.currentTimeMillis();
        // until the watcher's client has connected, a tone is not published: send until one is
        long end = System.currentTimeMillis() + 10000;
        while (!watchedOurKey()) {
            assertTrue("nothing on watcher", System.currentTimeMillis() < end);
            // Each send is given up to about 200 ms of looper idling to show up on watcher before
            // the next.
            ToneBroadcastReceiver.sendTone(app, "1.2.1");
            for (int i = 0; i < 20 && !watchedOurKey(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        JsonObject payload = null;
        // Keeps the last matching payload, the one from the send that got through.
        for (JsonObject p : watched) {
            if (apiKey.equals(p.get("apiKey").getAsString())) payload = p;
        }
        assertEquals("1.2.1", payload.get("trigger").getAsString());
        long timestamp = payload.get("timestamp").getAsLong();
        // The timestamp lies between the test's start and now, so it is a wall-clock time from
        // this run.
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
    }

    @Test
    public void aTopicSubscribedWhileOfflineIsSentOnTheReconnect() throws Exception {
        startApp(true, false);
        MqttAsyncClient client = appClient();
        await("the connection", client::isConnected);
        // The observer is off while the connection is taken over, so only a tone after the
        // reconnect counts.
        model.getTrigger().removeObserver(observer);
        // a client under the app's id takes its session over: the broker drops the app's connection
        MqttClient other = new MqttClient(app.getString(StringRes.cue_mqtt_connection_url), client.getClientId(), new MemoryPersistence());
        other.connect();
        other.disconnect();
        other.close();
        await("the lost connection", () -> !client.isConnected());
        model.getTrigger().observeForever(observer);
        // Sent once the connection is lost; the tone arrives only if the app resubscribes on
        // reconnecting.
        sendTrigger(System.currentTimeMillis(), 0, "1.2.1");
        await("the tone after the reconnect", () -> !tones.isEmpty());
    }

    @Test
    public void dryRunPublishesNothingAndEmitsNoTone() throws Exception {
        // MQTT off but dry run on: the message is still received and logged, but yields no tone
        // and nothing on watcher.
        startApp(false, true);
        sendTrigger(System.currentTimeMillis(), 0, "1.2.1");
        await("the message", this::heardOverMqtt);
        // A pause so a tone from the MQTT message would have time to come before the broadcast
        // one.
        Thread.sleep(500);
        ToneBroadcastReceiver.sendTone(app, "2.2.1");
        await("the broadcast tone", () -> !tones.isEmpty());
        // Half a second more of idling lets any further tone arrive before counting.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, tones.size());
        assertEquals("2.2.1", tones.get(0).getTrigger());
        assertFalse(watchedOurKey());
    }

    @Test
    public void futureMessageWaitsAndLateOneFiresAtOnceWithItsLateness() throws Exception {
        startApp(true, false);
        // Dated a minute ahead: heard now, but held until the looper's clock passes that time.
        sendTrigger(System.currentTimeMillis() + 60000, 0, "1.2.1");
        await("the message", this::heardOverMqtt);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tones.isEmpty());
        // idleFor moves the looper's clock 61 s on without real waiting, releasing the held tone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await("the delayed tone", () -> !tones.isEmpty());
        // Fired at its time, so no lateness.
        assertEquals(0, tones.get(0).getDetectionLatency());

        // sent 3 s ago with 1 s of delay: 2 s late
        sendTrigger(System.currentTimeMillis() - 3000, 1, "1.2.1");
        await("the late tone", () -> tones.size() == 2);
        long latency = tones.get(1).getDetectionLatency();
        // The lower bound is the 2 s of lateness; the upper bound leaves room for slow delivery.
        assertTrue("latency " + latency, latency >= 2000 && latency < 5000);
    }
}
