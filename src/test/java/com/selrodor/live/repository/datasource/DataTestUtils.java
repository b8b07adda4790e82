package com.selrodor.live.repository.datasource;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work that finishes on other threads and reports back on the main looper. */
public final class DataTestUtils {
    private DataTestUtils() {
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }
}
