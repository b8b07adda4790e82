// Stands in for the outside servers the app talks to: the event-data server (GET
// /v2/events/<apiKey>, one JSON file per key in stubs/data/events/), the trivia score server (POST
// /trivia/score, /trivia/leaderboard, /trivia/user), the video board (POST /videoboard) and the
// media and web pages the sample event names (GET anything else, from stubs/data/www/). It listens on
// 127.0.0.1:8089 (PORT); the app's url strings in res/values/data.xml point at it.
// Tests start it in-process with StubServer.start(); the start command runs main().
package com.selrodor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    public static final int PORT = 8089;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    private static StubServer instance;

    private final File dataDir;
    private HttpServer server;

    /** service id -> device id -> score */
    private final Map<Integer, Map<String, Integer>> scores = new HashMap<>();
    /** request path -> bodies posted to it, oldest first */
    private final Map<String, List<String>> posts = new HashMap<>();

    private StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Starts the server once per process (later calls return the same one). The data directory is
     * the system property cue.stub.data, else stubs/data under the working directory.
     */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            final StubServer stub = new StubServer(new File(System.getProperty("cue.stub.data", "stubs/data")));
            stub.listen();
            instance = stub;
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            synchronized (instance) {
                if (instance.server != null) instance.server.stop(0);
            }
            instance = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server on " + BASE_URL + ", data from " + instance.dataDir.getAbsolutePath());
    }

    private void listen() throws IOException {
        try {
            bind();
        } catch (BindException e) {
            // Another copy (another class loader or process) serves this port for now: use it, and
            // take the port over as soon as it is free.
            System.err.println("StubServer: port " + PORT + " in use, using the server already there");
            final Thread retry = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(200);
                        bind();
                        return;
                    } catch (BindException busy) {
                        // still taken
                    } catch (IOException | InterruptedException other) {
                        return;
                    }
                }
            }, "StubServer-bind");
            retry.setDaemon(true);
            retry.start();
        }
    }

    private synchronized void bind() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        this.server = server;
    }

    // ------------------------------------------------------------------ what tests look at
    // These ask the server that actually holds the port (over /stub/...), so they see the same state
    // whichever copy (class loader or process) serves it.

    /** Bodies posted to the given path ("/videoboard", "/trivia/user", ...), oldest first. */
    public List<String> posts(String path) {
        final String json = call("GET", "/stub/posts?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8), null);
        final List<String> list = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            list.add(element.getAsString());
        }
        return list;
    }

    /** Puts a score as if another device had sent it. */
    public void putScore(int serviceId, String deviceId, int score) {
        final JsonObject body = new JsonObject();
        body.addProperty("serviceId", serviceId);
        body.addProperty("deviceId", deviceId);
        body.addProperty("score", score);
        call("POST", "/stub/score", body.toString());
    }

    /** Forgets all scores and posts. */
    public void reset() {
        call("POST", "/stub/reset", "");
    }

    private static String call(String method, String path, String body) {
        try {
            return request(method, path, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String request(String method, String path, String body) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException(method + " " + path + ": " + connection.getResponseCode());
            }
            return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    // ------------------------------------------------------------------ requests

    private static final Pattern EVENTS = Pattern.compile("^/v2/events/([A-Za-z0-9._-]+)$");
    private static final Pattern SERVICE_ID = Pattern.compile("\"serviceId\"\\s*:\\s*\"?(-?\\d+)");
    private static final Pattern DEVICE_ID = Pattern.compile("\"deviceId\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern SCORE = Pattern.compile("\"score\"\\s*:\\s*(-?\\d+)");

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String method = exchange.getRequestMethod();
            if (path.startsWith("/stub/")) {
                onStub(exchange, path);
                return;
            }
            if ("POST".equals(method)) {
                final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                synchronized (this) {
                    posts.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
                }
                switch (path) {
                    case "/trivia/score":
                        onScore(exchange, body);
                        return;
                    case "/trivia/leaderboard":
                        onLeaderboard(exchange, body);
                        return;
                    case "/trivia/user":
                    case "/videoboard":
                        send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                        return;
                    default:
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                        return;
                }
            }
            if (!"GET".equals(method)) {
                send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            final Matcher events = EVENTS.matcher(path);
            final File file = events.matches()
                    ? new File(dataDir, "events/" + events.group(1) + ".json")
                    : new File(dataDir, "www" + path);
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    private void onStub(HttpExchange exchange, String path) throws IOException {
        final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String answer = "{}";
        synchronized (this) {
            switch (path) {
                case "/stub/posts": {
                    final String query = exchange.getRequestURI().getQuery();
                    final String of = query != null && query.startsWith("path=") ? query.substring(5) : "";
                    final JsonArray array = new JsonArray();
                    for (String post : posts.getOrDefault(of, Collections.emptyList())) array.add(post);
                    answer = array.toString();
                    break;
                }
                case "/stub/score": {
                    final JsonObject score = JsonParser.parseString(body).getAsJsonObject();
                    scores.computeIfAbsent(score.get("serviceId").getAsInt(), k -> new HashMap<>())
                            .put(score.get("deviceId").getAsString(), score.get("score").getAsInt());
                    break;
                }
                case "/stub/reset":
                    scores.clear();
                    posts.clear();
                    break;
                default:
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void onScore(HttpExchange exchange, String body) throws IOException {
        final Matcher service = SERVICE_ID.matcher(body);
        final Matcher device = DEVICE_ID.matcher(body);
        final Matcher score = SCORE.matcher(body);
        if (!service.find() || !device.find() || !score.find()) {
            send(exchange, 400, "text/plain", "bad score".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            scores.computeIfAbsent(Integer.parseInt(service.group(1)), k -> new HashMap<>())
                    .put(device.group(1), Integer.parseInt(score.group(1)));
        }
        send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
    }

    /** {"rank":r,"of":n}: 1 + the number of better scores of the service; 404 before a score came. */
    private void onLeaderboard(HttpExchange exchange, String body) throws IOException {
        final Matcher service = SERVICE_ID.matcher(body);
        final Matcher device = DEVICE_ID.matcher(body);
        final String answer;
        synchronized (this) {
            final Map<String, Integer> table = service.find() ? scores.get(Integer.parseInt(service.group(1))) : null;
            final Integer own = table != null && device.find() ? table.get(device.group(1)) : null;
            if (own == null) {
                answer = null;
            } else {
                int rank = 1;
                for (int other : table.values()) {
                    if (other > own) rank++;
                }
                answer = "{\"rank\":" + rank + ",\"of\":" + table.size() + "}";
            }
        }
        if (answer == null) {
            send(exchange, 404, "text/plain", "no score".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
