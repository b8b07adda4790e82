/*
 * Calls fetchCueTheme for the sample event against the stub server. It checks that the listener
 * gets the event key and that the client logo is in Fresco's disk cache.
 */
package com.selrodor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.selrodor.live.repository.datasource.DataTestUtils;
import com.selrodor.stubs.server.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 3: fetchCueTheme fetches the data, prefetches the client image and calls the listener. */
@RunWith(RobolectricTestRunner.class)
public class ThemeFetchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void theThemeIsFetchedAndItsImagePrefetched() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> fetched = new ArrayList<>();
        // The listener is fetched::add, so each callback appends the key it is given.
        CUEController.fetchCueTheme(app, "sample-event-key", fetched::add);

        // Waits until the listener has been called at least once.
        DataTestUtils.await("the theme", () -> !fetched.isEmpty());
        assertEquals("sample-event-key", fetched.get(0));
        // Checking the disk cache synchronously proves the prefetch had written the logo by the
        // time the listener ran.
        assertTrue(Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(StubServer.BASE_URL + "/media/client-logo.png")));
    }
}
