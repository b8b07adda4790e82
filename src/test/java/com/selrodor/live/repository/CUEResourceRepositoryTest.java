/*
 * Drives CUEResourceRepository.prefetch against the shared stub server and against short-lived
 * loopback servers whose replies the test paces. serve runs a daemon thread that writes the first
 * part of a response, blocks on a latch, then writes the rest and closes, so a test can hold a
 * download open, cut it short or count requests. Each test then polls the length of the file at
 * LightShowUtils.buildTrackPath for the given url.
 */
package com.selrodor.live.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.selrodor.live.repository.datasource.DataTestUtils;
import com.selrodor.live.utils.content.LightShowUtils;
import com.selrodor.stubs.server.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 5: a prefetched sound lands in the app's files, where the light show plays it from. */
@RunWith(RobolectricTestRunner.class)
public class CUEResourceRepositoryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void aPrefetchedSoundLandsInTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = StubServer.BASE_URL + "/media/ls-horn.wav";
        List<CUEResourceRepository.CUEResource> results = new ArrayList<>();
        // observeForever keeps the LiveData active without a lifecycle owner, and each emitted
        // resource is collected for the checks below.
        new CUEResourceRepository(app).prefetch(url).observeForever(results::add);

        File cached = new File(LightShowUtils.buildTrackPath(app, url));
        // Waits for both an emission and a cached length equal to the stub's file on disk, read
        // relative to the working directory.
        DataTestUtils.await("the prefetch", () -> !results.isEmpty() && cached.length() == new File("stubs/data/www/media/ls-horn.wav").length());
        assertEquals("raw", results.get(0).getType());
        assertTrue(results.get(0).isLoaded());
    }

    @Test
    public void aSoundWhoseDownloadBreaksOffIsFetchedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CountDownLatch drop = new CountDownLatch(1);
        String url;
        File cached;
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            url = "http://127.0.0.1:" + server.getLocalPort() + "/media/demo-track.wav";
            cached = new File(LightShowUtils.buildTrackPath(app, url));
            // the connection drops after the sound's first ten bytes
            serve(server, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n", drop, "", new AtomicInteger());
            prefetch(app, url);
            // The chunk header "a" is hex for 10, so ten bytes arrive before the reply stalls on
            // the latch.
            DataTestUtils.await("the first bytes", () -> cached.length() == 10);
            // Opening the latch lets serve write its empty remainder and close the socket without
            // the terminating zero-size chunk, so the download ends incomplete.
            drop.countDown();
            // The partial file has to be removed, otherwise the second round could not be told
            // apart from the first.
            DataTestUtils.await("the broken download's file to go", () -> !cached.exists());
        }
        // the same address answers in full the next time
        try (ServerSocket server = new ServerSocket(Uri.parse(url).getPort(), 2, InetAddress.getLoopbackAddress())) {
            // The port is taken from url so the cache path, derived from the url, stays the same;
            // drop is already open, so the full 12-byte reply goes out at once.
            serve(server, "HTTP/1.1 200 OK\r\nContent-Length: 12\r\n\r\n0123456789ab", drop, "", new AtomicInteger());
            prefetch(app, url);
            DataTestUtils.await("the whole sound", () -> cached.length() == 12);
        }
    }

    @Test
    public void twoPrefetchesOfOneSoundDownloadItOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger requests = new AtomicInteger();
        CountDownLatch answer = new CountDownLatch(1);
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // Here nothing is written until answer opens, so the first request stays pending while
            // requests counts each accepted connection.
            serve(server, "", answer, "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n0123456789", requests);
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/media/demo-track.wav";
            File cached = new File(LightShowUtils.buildTrackPath(app, url));
            prefetch(app, url);
            DataTestUtils.await("the first request", () -> requests.get() == 1);
            // the second prefetch comes while the first still waits for its answer
            prefetch(app, url);
            // Gives the second prefetch a full second to send its own request if it were going to.
            Thread.sleep(1000);
            answer.countDown();
            DataTestUtils.await("the sound", () -> cached.length() == 10);
            // A second more after the file is complete, so a late duplicate request would still be
            // counted before the assertion.
            Thread.sleep(1000);
            assertEquals(1, requests.get());
        }
    }

    private static void prefetch(Application app, String url) {
        // Each call builds a new repository, so the single-request check spans two instances.
        new CUEResourceRepository(app).prefetch(url).observeForever(resource -> { });
    }

    /** Answers each request on the socket with {@code before}, then once {@code go} is open with {@code after}, and closes. */
    private static void serve(ServerSocket server, String before, CountDownLatch go, String after, AtomicInteger requests) {
        Thread thread = new Thread(() -> {
            while (true) {
                // Connections are handled one at a time; a second one waits in the backlog of 2
                // until the current one is answered and closed.
                try (Socket socket = server.accept()) {
                    requests.incrementAndGet();
                    // One read takes in the request head, whose contents are ignored.
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    out.write(before.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    // A latch that was already opened lets this pass at once, which is how the
                    // second round of the broken-download test replies in full.
                    go.await();
                    out.write(after.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception closed) {
                    // When try-with-resources closes the ServerSocket, accept throws and the
                    // thread ends; as a daemon, a thread still blocked on a latch does not keep
                    // the JVM alive.
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
