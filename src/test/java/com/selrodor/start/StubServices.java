package com.selrodor.start;

import com.selrodor.live.repository.MqttBroker;
import com.selrodor.stubs.server.StubServer;

/**
 * Starts and stops what the app reaches outside itself, on this machine: the stub server from
 * stubs/ (event data, trivia scores, video board, media) and the MQTT broker (mosquitto).
 */
public final class StubServices {
    private StubServices() {
    }

    public static void start() throws Exception {
        StubServer.start();
        MqttBroker.ensureRunning("tcp://127.0.0.1:1883");
    }

    public static void stop() {
        StubServer.stop();
    }
}
