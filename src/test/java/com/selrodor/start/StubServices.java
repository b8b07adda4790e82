package com.selrodor.start;

/**
 * Starts and stops what the app reaches outside itself, from stubs/, on this machine.
 */
public final class StubServices {
    private StubServices() {
    }

    public static void start() throws Exception {
    }

    public static void stop() {
    }
}
