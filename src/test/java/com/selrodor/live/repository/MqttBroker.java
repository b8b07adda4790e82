/*
 * Makes sure something listens at an MQTT url's host and port, and otherwise starts
 * /usr/sbin/mosquitto with a temporary config and waits for it to accept connections.
 * ensureRunning is synchronized, so concurrent callers cannot start two brokers, and the process
 * field feeds the shutdown hook.
 */
package com.selrodor.live.repository;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The MQTT broker of the tests: Debian's mosquitto at the app's cue_mqtt_connection_url. Started
 * here when nothing listens there yet (log in target/mosquitto.log), stopped when the JVM exits.
 */
public final class MqttBroker {
    private static Process process;

    private MqttBroker() {
    }

    public static synchronized void ensureRunning(String url) throws Exception {
        URI uri = URI.create(url);
        // Any listener counts, so a broker that is already running is reused.
        if (isListening(uri)) return;
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("listener " + uri.getPort() + " " + uri.getHost() + "\nallow_anonymous true\n")
                .getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 50 ms for up to 10 s; a process that has already exited fails at once
        // instead of waiting out the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!isListening(uri)) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("mosquitto did not start, see target/mosquitto.log");
            }
            Thread.sleep(50);
        }
    }

    private static boolean isListening(URI uri) {
        try (Socket socket = new Socket()) {
            // A refused connection or a timeout after 500 ms counts as not listening.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
