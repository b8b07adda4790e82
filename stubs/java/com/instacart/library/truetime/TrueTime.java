// Stand-in for Instacart's TrueTime (com.instacart.library:truetime, not served): asks an NTP
// server for the clock offset (commons-net's NTPUDPClient does the query) and then answers now()
// from that offset and the device's monotonic clock.
package com.instacart.library.truetime;

import android.os.SystemClock;
import android.util.Log;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

public class TrueTime {
    private static final String TAG = "TrueTime";
    private static final TrueTime INSTANCE = new TrueTime();

    private static volatile boolean initialized;
    private static volatile long syncedTrueTime;
    private static volatile long syncedElapsed;

    private boolean loggingEnabled;
    private String ntpHost = "1.us.pool.ntp.org";
    private int timeoutMs = 30_000;

    public static TrueTime build() {
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The NTP-corrected time; throws IllegalStateException until initialize() succeeded. */
    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(syncedTrueTime + (SystemClock.elapsedRealtime() - syncedElapsed));
    }

    public synchronized TrueTime withLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        return this;
    }

    public synchronized TrueTime withNtpHost(String host) {
        ntpHost = host;
        return this;
    }

    public synchronized TrueTime withConnectionTimeout(int timeoutInMillis) {
        timeoutMs = timeoutInMillis;
        return this;
    }

    /** Blocking NTP query; call it off the main thread. */
    public void initialize() throws IOException {
        final NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofMillis(timeoutMs));
        try {
            client.open();
            final TimeInfo info = client.getTime(InetAddress.getByName(ntpHost));
            info.computeDetails();
            final Long offset = info.getOffset();
            if (offset == null) {
                throw new IOException("NTP answer from " + ntpHost + " has no offset");
            }
            syncedElapsed = SystemClock.elapsedRealtime();
            syncedTrueTime = System.currentTimeMillis() + offset;
            initialized = true;
            if (loggingEnabled) {
                Log.i(TAG, "Synced with " + ntpHost + ", offset " + offset + " ms");
            }
        } finally {
            client.close();
        }
    }
}
