/*
 * Process-wide holder of two fixed thread pools: three threads for disk work and two for network
 * work. init must run before any getInstance call, which otherwise throws. Repeated init calls
 * keep the first instance.
 */
package com.selrodor.live.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    private final Executor diskIO;

    private final Executor networkIO;

    private static AppExecutors instance;

    public static AppExecutors getInstance() {
        if (instance == null) {
            throw new RuntimeException("App Executors never called init");
        }
        return instance;
    }

    public static void init() {
        if (instance != null) {
            return;
        }
        instance = new AppExecutors();
    }

    private AppExecutors() {
        diskIO = Executors.newFixedThreadPool(3);
        networkIO = Executors.newFixedThreadPool(2);
    }

    public Executor getDiskIO() {
        return diskIO;
    }

    public Executor getNetworkIO() {
        return networkIO;
    }

}
