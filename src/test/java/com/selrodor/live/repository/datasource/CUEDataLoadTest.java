/*
 * Loads the event data by two paths. The first goes through CUEController on a FragmentActivity,
 * where CUEDataViewModel receives the data and its maps from trigger symbol to light show and
 * trivia game. The second uses CUEDataRepository directly, fetching and then reading the cache
 * through a second instance. Both talk to the stub server started once for the class and poll with
 * DataTestUtils.await, which idles the main looper between checks.
 */
package com.selrodor.live.repository.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.CUEController;
import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.stubs.server.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Job 1: CUEController loads the cached data on create and fetches the event data from the server
 * replacement on start; CUEDataViewModel hands it on with its maps by trigger symbol, and the
 * cache that the fetch wrote is read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CUEDataLoadTest {
    private static final String KEY = "sample-event-key";

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Both callbacks are empty, so neither test goes through any permission flow.
     */
    private static final CUEPermissionController NO_PERMISSIONS = new CUEPermissionController() {
        @Override
        public void onPermissionsAccepted() {
        }

        @Override
        public void requestPermissions(String[] permissions) {
        }
    };

    @Test
    public void startFetchesTheEventDataIntoTheViewModel() throws Exception {
        // The activity is created but not yet started, so the controller exists before start runs.
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).create();
        new CUEController(activity.get(), NO_PERMISSIONS, KEY);
        activity.start();

        // ViewModelProvider on the same activity returns the one instance scoped to it, the same
        // one any other lookup on this activity gets.
        CUEDataViewModel viewModel = new ViewModelProvider(activity.get()).get(CUEDataViewModel.class);
        List<Map<String, LightShow>> lightShows = new ArrayList<>();
        List<Map<String, TriviaGame>> triviaGames = new ArrayList<>();
        // Every emitted map is kept, and the checks read the last one.
        viewModel.getLightShows().observeForever(lightShows::add);
        viewModel.getTriviaGames().observeForever(triviaGames::add);
        // Both conditions are needed because the data and the light-show map come through separate
        // LiveData.
        DataTestUtils.await("the event data", () -> viewModel.getCueData().getValue() != null && !lightShows.isEmpty());

        CUEData data = viewModel.getCueData().getValue();
        assertEquals(2, data.getServices().getLightShows().size());
        assertEquals(Integer.valueOf(Color.parseColor("#1E88E5")), data.getClientThemeColor());
        // every trigger symbol of a show leads to it
        Map<String, LightShow> shows = lightShows.get(lightShows.size() - 1);
        // Show 101 has the symbols 1.1.1 and 1.1.2 and show 102 has 1.2.1, so the two shows give
        // three keys.
        assertEquals(3, shows.size());
        assertEquals(101, shows.get("1.1.1").getService().getId());
        // assertSame checks that both symbols map to one object, not to equal copies.
        assertSame(shows.get("1.1.1"), shows.get("1.1.2"));
        assertEquals(102, shows.get("1.2.1").getService().getId());
        Map<String, TriviaGame> games = triviaGames.get(triviaGames.size() - 1);
        assertEquals(402, games.get("3.2.2").getService().getId());
        // The fetch also left the cache file in the activity's files directory.
        assertTrue(new File(activity.get().getFilesDir(), "CUEDataV2.json").isFile());
    }

    @Test
    public void theCacheWrittenByAFetchIsReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Used without any activity, controller or view model.
        CUEDataRepository repository = new CUEDataRepository(app);
        List<CUEData> fetched = new ArrayList<>();
        repository.fetch(KEY).observeForever(fetched::add);
        DataTestUtils.await("the fetch", () -> !fetched.isEmpty());

        List<CUEData> cached = new ArrayList<>();
        // A fresh instance, so the data it returns has to come from the cache file rather than
        // from the first repository.
        LiveData<CUEData> get = new CUEDataRepository(app).get();
        get.observeForever(cached::add);
        DataTestUtils.await("the cache", () -> !cached.isEmpty());

        CUEData data = cached.get(0);
        assertNotNull(data);
        assertEquals("sample-demo-key", data.getDemoApiKey());
        assertEquals(3, data.getServices().getUpns().size());
        // The trivia count is compared with the fetched data rather than with a fixed number.
        assertEquals(fetched.get(0).getServices().getTriviaGames().size(), data.getServices().getTriviaGames().size());
    }
}
