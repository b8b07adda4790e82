/*
 * Every init call stores the API key, but only the first call loads the strobe helper, starts
 * Fresco when a string resource enables it, and queues an NTP sync on the network executor. The
 * executors are set up in the static initializer, which runs before init can be called, because
 * scheduleNtpSync depends on them.
 */
package com.selrodor.live;

import android.content.Context;
import android.util.Log;

import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.utils.content.StrobeHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.instacart.library.truetime.TrueTime;

import java.io.IOException;

/**
 * Initializer class: stores the API key, sets up Fresco and syncs time with NTP.
 */
public final class CUEInitializer {
    public static final CUEInitializer INSTANCE = new CUEInitializer();
    /**
     * Guards the one-time part of init; the API key is stored on every call regardless.
     */
    private static boolean initialized = false;

    static {
        com.selrodor.live.utils.AppExecutors.init();
    }

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private CUEInitializer() {};

    private void initFresco(final Context context) {
        // The resource is a string parsed as a boolean, so anything other than "true" (in any
        // case) leaves Fresco uninitialised.
        if(Boolean.parseBoolean(context.getString(StringRes.cue_use_fresco))) {
            // Fresco's native memory and transcoder libraries can't load on this host (the JVM
            // under Robolectric), so the pipeline keeps its bytes in Java buffers.
            Fresco.initialize(context, ImagePipelineConfig.newBuilder(context)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                    .experiment().setNativeCodeDisabled(true)
                    .build(), null, false);
        }
    }

    private void initCueUtils(final Context context) {
        StrobeHelper.load(context);
    }

    private void scheduleNtpSync() {
        com.selrodor.live.utils.AppExecutors.getInstance().getNetworkIO().execute(CUEInitializer::syncNtp);
    }

    /**
     * Runs on a network thread because the NTP exchange blocks; an IOException is logged, and the
     * app goes on without synced time.
     */
    private static void syncNtp() {
        try {
            TrueTime.build().withLoggingEnabled(false)
                    .withNtpHost("1.us.pool.ntp.org").initialize();
            Log.i("CUEInit", "Synced with NTP successfully. Now is " + TrueTime.now());
        } catch (IOException e) {
            Log.w("CUEInit", "Fail to sync with NTP", e);
        }
    }

    public static void init(final Context context, final String apiKey) {
        final ApiKeyStore keyStore = ApiKeyStore.instance;
        // The store is initialised before the key is set.
        keyStore.init(context);
        keyStore.setApiKey(apiKey);

        if(!initialized) {
            INSTANCE.initCueUtils(context);
            INSTANCE.initFresco(context);
            INSTANCE.scheduleNtpSync();

            initialized = true;
        }
    }
}
