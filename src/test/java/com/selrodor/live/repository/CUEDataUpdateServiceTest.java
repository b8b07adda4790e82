package com.selrodor.live.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrodor.live.repository.datasource.DataTestUtils;
import com.selrodor.stubs.server.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 4: the daily update job runs in its window, fetches the data, reports it and schedules the
 * next day's run. The window is wall-clock time; the job waits on the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class CUEDataUpdateServiceTest {
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("H:m:s");
    private static final long HOUR = 3600_000L;

    private Application app;
    private final AtomicInteger newData = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                newData.incrementAndGet();
            }
        }, new IntentFilter("com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA"));
    }

    @Test
    public void theJobFetchesInItsWindowAndRunsAgainTheNextDay() throws Exception {
        LocalTime start = LocalTime.now().plusSeconds(2);
        CUEDataUpdateService.Companion.scheduleUpdates(app, "sample-event-key",
                start.format(HMS), start.plusMinutes(30).format(HMS));

        // wait until the wall clock has passed the start, then let the job's time come
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        DataTestUtils.await("the update", () -> newData.get() == 1);
        assertTrue(new File(app.getFilesDir(), "CUEDataV2.json").isFile());

        // the next run is tomorrow's window, not a retry
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(23));
        assertEquals(1, newData.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        DataTestUtils.await("the next day's update", () -> newData.get() == 2);
    }

    @Test
    public void aWindowAcrossMidnightEndsTheNextDay() {
        LocalTime now = LocalTime.now();
        // e.g. 13:00 to 11:00: the end lies after midnight, so the window runs in an hour
        CUEDataUpdateService.Companion.scheduleUpdates(app, "sample-event-key",
                now.plusHours(1).format(HMS), now.minusHours(1).format(HMS));

        long delay = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue("delay " + delay, Math.abs(delay - HOUR) < 60_000L);
    }
}
