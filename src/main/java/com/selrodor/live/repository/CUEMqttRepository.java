/*
 * Gives the app one MQTT connection that publishes text and routes incoming messages to listeners
 * by topic. The constructor starts an asynchronous connect and keeps its token. While that token
 * is pending, subscribe only records listeners; the connect success handler then clears the token
 * and subscribes every recorded topic. The subscriptions map is shared by subscribe, unsubscribe,
 * resubscribeTopics and messageArrived, and automatic reconnects run the same resubscription
 * through connectComplete.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.util.Log;

import com.selrodor.live.StringRes;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Wraps one MQTT client and keeps local topic listeners, so subscriptions survive reconnects.
 * The client is mqttv3's MqttAsyncClient, the client that Paho's MqttAndroidClient service wraps;
 * its callbacks run on Paho's threads.
 */
public final class CUEMqttRepository {

    /**
     * Receives a message already decoded from UTF-8, together with the topic it arrived on.
     */
    public interface MessageListener {
        void onMessage(final String topic, final String message);
    }

    /**
     * Completes async actions by logging only; failures are not reported back to callers.
     */
    private static class LoggingActionListener implements IMqttActionListener {
        private final String label;

        public LoggingActionListener(String label) {
            this.label = label;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            if (DEBUG) {
                Log.d(TAG, this.label + " success");
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            if (DEBUG) {
                Log.e(TAG, this.label + " failed", exception);
            }
        }
    }

    private static final boolean DEBUG;
    public static final Companion Companion;
    private static final String TAG;
    private final MqttAsyncClient client;
    /**
     * The pending connect; it becomes null once the first connect succeeds, and subscribe checks
     * it to defer subscribing.
     */
    private IMqttToken token;
    /**
     * Maps each topic to its listeners in insertion order; a topic whose listeners were all
     * removed keeps an empty set, which resubscription passes over.
     */
    private final Map<String, Set<MessageListener>> subscriptions;
    private final MqttCallbackExtended callback;

    public CUEMqttRepository(final Context context) {
        this.subscriptions = new LinkedHashMap<>();
        this.callback = new MqttCallbackExtended() {
            @Override
            public void connectComplete(final boolean reconnect, final String serverURI) {
                if (DEBUG) {
                    Log.i(TAG, "Connection to MQTT established. reconnect=" + reconnect);
                }
                // An automatic reconnect sends the topics recorded while the client was offline.
                if (reconnect) {
                    resubscribeTopics();
                }
            }

            @Override
            public void connectionLost(final Throwable cause) {
                if (DEBUG) {
                    Log.w(TAG, "Connection to MQTT server is lost", cause);
                }
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                final byte[] payload = message.getPayload();
                final String text = new String(payload, StandardCharsets.UTF_8);
                // Lookup is by the exact topic string, so only listeners added under that same
                // string are called, in the order they were added.
                final Set<MessageListener> set = CUEMqttRepository.this.subscriptions.get(topic);
                if (set != null) {
                    for (final MessageListener listener : set) {
                        listener.onMessage(topic, text);
                    }
                }
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken deliveryToken) {
            }
        };
        // The broker URL comes from a string resource, and every repository instance gets a fresh
        // random client id.
        final MqttAsyncClient client = newClient(context.getString(StringRes.cue_mqtt_connection_url), MqttClient.generateClientId());
        client.setCallback(this.callback);
        this.client = client;
        final MqttConnectOptions options = new MqttConnectOptions();
        // Automatic reconnect reports through connectComplete with reconnect set to true;
        // cleanSession false asks the broker to keep this client's session between connections.
        options.setAutomaticReconnect(true);
        options.setCleanSession(false);
        try {
            this.token = this.client.connect(options, null, new LoggingActionListener("mqtt connection") {
                @Override
                public void onSuccess(final IMqttToken asyncActionToken) {
                    super.onSuccess(asyncActionToken);
                    // The offline buffer is set only after the first connect; it holds at most one
                    // message published while disconnected.
                    final DisconnectedBufferOptions bufferOptions = new DisconnectedBufferOptions();
                    bufferOptions.setBufferEnabled(true);
                    bufferOptions.setBufferSize(1);
                    CUEMqttRepository.this.client.setBufferOpts(bufferOptions);
                    // Clearing the token before resubscribing lets the subscribe calls below reach
                    // the broker instead of returning early.
                    CUEMqttRepository.this.token = null;
                    CUEMqttRepository.this.resubscribeTopics();
                }
            });
        }
        catch (final MqttException ex) {
            // A failed connect call is only logged; listeners can still be recorded, but nothing
            // is sent to the broker.
            if (DEBUG) {
                Log.e(TAG, "Failed to connect to server", ex);
            }
        }
    }

    /**
     * Turns the checked MqttException, for example from an invalid server URI, into an unchecked
     * one, so a bad configuration fails the constructor.
     */
    private static MqttAsyncClient newClient(final String serverUri, final String clientId) {
        try {
            return new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
        }
        catch (final MqttException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Calls subscribe once per listener, so a topic with several listeners is sent to the broker
     * once for each; re-adding a listener that is already present leaves its set unchanged.
     */
    private final void resubscribeTopics() {
        for (final String topic : this.subscriptions.keySet()) {
            final Set<MessageListener> set = this.subscriptions.get(topic);
            if (set == null) {
                continue;
            }
            for (final MessageListener listener : set) {
                subscribe(topic, listener);
            }
        }
    }

    /**
     * Sends UTF-8 text at QoS 2 without the retained flag; errors thrown by the call are logged
     * and dropped.
     */
    public final void publish(final String topic, final String payload) {
        final MqttAsyncClient client = this.client;
        final byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        try {
            client.publish(topic, bytes, 2, false, null, new LoggingActionListener("publish-" + topic));
        }
        catch (final MqttException ex) {
            if (DEBUG) {
                Log.e(TAG, "Failed to publish to topic", ex);
            }
        }
    }

    /**
     * Records the listener first; whether the broker is asked then depends on the token and
     * connection state checked afterwards.
     */
    public final void subscribe(final String topic, final MessageListener messageListener) {
        try {
            Set<MessageListener> value = this.subscriptions.get(topic);
            if (value == null) {
                final LinkedHashSet<MessageListener> set = new LinkedHashSet<>();
                this.subscriptions.put(topic, set);
                value = set;
            }
            value.add(messageListener);
            final IMqttToken token = this.token;
            // Topics are subscribed again once a pending connection completes
            if (token != null && !token.isComplete()) {
                return;
            }
            // When offline without a pending token, the topic is only recorded and sent when the
            // client reconnects.
            if (this.client.isConnected()) {
                this.client.subscribe(topic, 2, null, new LoggingActionListener("subscription"));
            }
        }
        catch (final MqttException ex) {
            if (DEBUG) {
                Log.e(TAG, "Failed to subscribe to topic", ex);
            }
        }
    }

    /**
     * The broker subscription is dropped only when the topic's last listener goes; an unknown
     * topic or listener is ignored.
     */
    public final void unsubscribe(final String topic, final MessageListener messageListener) {
        final Set<MessageListener> set = this.subscriptions.get(topic);
        if (set != null) {
            set.remove(messageListener);
            if (set.isEmpty()) {
                try {
                    this.client.unsubscribe(topic);
                }
                catch (final MqttException ex) {
                    if (DEBUG) {
                        Log.e(TAG, "Failed to unsubscribe from topic", ex);
                    }
                }
            }
        }
    }

    static {
        // With DEBUG false, every log call in this class is skipped.
        DEBUG = false;
        Companion = new Companion();
        TAG = "CUEMqttRepository";
    }

    public static final class Companion
    {
        private Companion() {
        }
    }
}
