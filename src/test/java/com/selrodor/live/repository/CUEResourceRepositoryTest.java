package com.selrodor.live.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selrodor.live.repository.datasource.DataTestUtils;
import com.selrodor.live.utils.content.LightShowUtils;
import com.selrodor.stubs.server.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
        new CUEResourceRepository(app).prefetch(url).observeForever(results::add);

        File cached = new File(LightShowUtils.buildTrackPath(app, url));
        DataTestUtils.await("the prefetch", () -> !results.isEmpty() && cached.length() == new File("stubs/data/www/media/ls-horn.wav").length());
        assertEquals("raw", results.get(0).getType());
        assertTrue(results.get(0).isLoaded());
    }
}
