/*
 * Runs one trivia score submission through ScoreViewModel against the stub score server and checks
 * what its submit-result LiveData emits: a Results with rank and winner, or null when the server
 * is down before the score is sent or once it has come. The helper submit restarts the server in
 * its finally block, so a test that stops it leaves it running for the next.
 */
package com.selrodor.live.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The score round trip through ScoreViewModel and ScoreRepository with the stub score server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreViewModelTest {

    @Test
    public void aDataMaxDelayOfZeroStillQueriesTheRank() throws Exception {
        // null keeps the server up throughout.
        final List<ScoreRepository.Results> results = submit(null);

        assertEquals(1, results.size());
        assertNotNull(results.get(0));
        // With the stub server's answer this score ranks first and is a winner.
        assertEquals(1, results.get(0).getRank().getRank());
        assertTrue(results.get(0).getWinner());
    }

    /**
     * Submits a trivia score with the score server running, or stopped before the submit
     * ({@code stopAfterTheScore} false) or once the score has come (true); gives the results that
     * come within 10 s of the main looper.
     */
    private static List<ScoreRepository.Results> submit(Boolean stopAfterTheScore) throws Exception {
        final StubServer server = StubServer.start();
        server.reset();
        final Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID for the submission.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        final Gson gson = new Gson();
        // A 500 ms wait before the rank query and between retries and a 10 s timeout;
        // triviaMaxDelayTime 0 is the case the first test covers.
        final CUEData data = gson.fromJson("{\"rankQueryDelayTime\":500,\"rankQueryRetryInterval\":500,"
                + "\"rankerQueryTimeout\":10000,\"triviaMaxDelayTime\":0}", CUEData.class);
        final CUEService service = gson.fromJson("{\"serviceId\":9,\"dateModified\":1}", CUEService.class);

        final ScoreViewModel model = new ScoreViewModel(app);
        final List<ScoreRepository.Results> results = new ArrayList<>();
        // Observed before the worker starts and the score is submitted, so the result cannot be
        // missed.
        model.getSubmitResult().observeForever(results::add);
        model.startWorker();
        try {
            if (Boolean.FALSE.equals(stopAfterTheScore)) StubServer.stop();
            model.submitTriviaScore(data, service, false, 1200, 1);
            // Waits up to 200 rounds of 10 ms, about 2 s, for the server to record the POST to
            // /trivia/score, so stopping it then fails only the rank query.
            for (int i = 0; i < 200 && Boolean.TRUE.equals(stopAfterTheScore) && server.posts("/trivia/score").isEmpty(); i++) {
                Thread.sleep(10);
            }
            if (Boolean.TRUE.equals(stopAfterTheScore)) StubServer.stop();
            // Up to 200 rounds of 50 ms looper time, 10 s of looper clock, enough for the retries
            // and the timeout.
            for (int i = 0; i < 200 && results.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } finally {
            // cancelPending stops work that would run into later tests; start brings the server
            // back after a stop.
            model.cancelPending();
            StubServer.start();
        }
        return results;
    }

    @Test
    public void aScoreThatCannotBeSentGivesANullResult() throws Exception {
        final List<ScoreRepository.Results> results = submit(false);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void aRankThatCannotBeAskedGivesANullResult() throws Exception {
        final List<ScoreRepository.Results> results = submit(true);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
