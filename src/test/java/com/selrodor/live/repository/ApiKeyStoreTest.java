/*
 * Initialises the app with a key, checks that both ApiKeyStore and the cue_config preferences hold
 * it, then clears it to see the fallback.
 */
package com.selrodor.live.repository;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.selrodor.live.CUEInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: the key CUEInitializer stores is the one read back, else the bundled client key. */
@RunWith(RobolectricTestRunner.class)
public class ApiKeyStoreTest {

    @Test
    public void theStoredKeyWinsOverTheBundledOne() {
        Application app = RuntimeEnvironment.getApplication();
        CUEInitializer.init(app, "other-event-key");

        assertEquals("other-event-key", ApiKeyStore.instance.getApiKey());
        assertEquals("other-event-key", app.getSharedPreferences("cue_config", Context.MODE_PRIVATE).getString("cue:apiKey", null));

        // Once null is stored, getApiKey is expected to fall back to the bundled
        // "sample-event-key".
        ApiKeyStore.instance.setApiKey(null);
        assertEquals("sample-event-key", ApiKeyStore.instance.getApiKey());
    }
}
