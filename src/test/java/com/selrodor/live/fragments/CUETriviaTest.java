package com.selrodor.live.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selrodor.live.repository.datasource.DataTestUtils.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.selrodor.live.CUEControllerHolder;
import com.selrodor.live.CUEFragmentManager;
import com.selrodor.live.CUEInitializer;
import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.CUETriviaBroadcastReceiver;
import com.selrodor.live.R;
import com.selrodor.live.TriviaGameListener;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.content.StrobeHelper;
import com.selrodor.live.view.AnswersView;
import com.selrodor.live.view.ScoreView;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The trivia screens as the app shows them: a type-4 tone handed on by CUEFragmentManager, the
 * sample event data from the stub server (game 401: rules 10 s, then per question a 2 s title, a
 * 10 s question and a 2 s reveal; the first question's timer starts 1 s late), the score server of
 * the stub server. The app's classes are instrumented so that their System.currentTimeMillis(),
 * which times the game, follows Robolectric's clock like the timers do (and so the tones' time).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selrodor.live")
public class CUETriviaTest {

    private static final String KEY = "sample-event-key";
    private static final String MAIN = "cue-main";
    private static final int CONTAINER = 0x7f7f0002;

    /**
     * What CUEFragment gives the screens: data, permissions, tone listening, trivia callbacks. The
     * data as CUEController loads it (without its tone engine: this test's sandbox, with the app's
     * packages instrumented, must not load the native engine that the other tests' sandbox loads).
     */
    public static class Host extends AppCompatActivity
            implements CUEPermissionController, CUEControllerHolder, TriviaGameListener {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            final FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
            CUEInitializer.init(this, KEY);
            final CUEDataViewModel data = ViewModelProviders.of(this).get(CUEDataViewModel.class);
            LiveDataUtils.reObserve(data.getCueData(), this, LiveDataUtils.createDumbObserver());
            data.loadData(true);
        }

        @Override public void onPermissionsAccepted() { }
        @Override public void requestPermissions(String[] permissions) { }
        @Override public void setMode(int mode) { }
        @Override public void startToneListening() { }
        @Override public void stopToneListening() { }
        @Override public void onTriviaGameStarted(@NonNull CUETone tone) { calls.add("started"); }
        @Override public void onTriviaGameEnded(boolean isWon) { calls.add("ended:" + isWon); }
        @Override public void onTriviaGameCanceled() { calls.add("canceled"); }
    }

    /** The app's broadcast receiver for the two trivia actions, recording what it hears. */
    private final List<String> broadcasts = new ArrayList<>();
    private final CUETriviaBroadcastReceiver receiver = new CUETriviaBroadcastReceiver() {
        @Override
        public void onTriviaComplete(int score, int maxScore) {
            broadcasts.add("complete:" + score + "/" + maxScore);
        }

        @Override
        public void onTriviaCanceled() {
            broadcasts.add("canceled");
        }
    };

    private StubServer server;
    private Host host;
    private CUEFragmentManager manager;
    private CUEData data;
    private TriviaGame game;

    @Before
    public void setUp() throws Exception {
        // frames wait for the clock instead of moving it on (the timers redraw every 5 ms); a frame
        // each millisecond keeps the waits for the next frame short
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        server = StubServer.start();
        server.reset();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        final IntentFilter filter = new IntentFilter(CUETriviaBroadcastReceiver.ACTION_TRIVIA_COMPLETE);
        filter.addAction(CUETriviaBroadcastReceiver.ACTION_TRIVIA_CANCELED);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    private void launch(Intent intent) throws Exception {
        host = Robolectric.buildActivity(Host.class, intent).setup().get();
        manager = new CUEFragmentManager(host.getSupportFragmentManager(), MAIN);
        final CUEDataViewModel dataViewModel = ViewModelProviders.of(host).get(CUEDataViewModel.class);
        await("the event data", () -> dataViewModel.getCueData().getValue() != null);
        data = dataViewModel.getCueData().getValue();
        game = data.getServices().getTriviaGames().get(0);
        assertEquals(401, game.getService().getId());
    }

    /** A tone of game 401 heard {@code age} ms after it was played, shown as CUEFragment shows it. */
    private void hear(long age) {
        // the app's instrumented System.currentTimeMillis() is Robolectric's uptime
        final CUETone tone = CUETone.fromTrigger(game, "3.1.1", 0, SystemClock.uptimeMillis() - age);
        final Fragment screen = manager.triggerTone(tone);
        assertTrue(screen instanceof CUETriviaInstructionsFragment);
        SupportFragmentUtils.replaceFragment(host.getSupportFragmentManager(), CONTAINER, screen, MAIN, true);
        idle(1);
    }

    @Test
    public void theRulesScreenCountsDownToTheGame() throws Exception {
        launch(new Intent());
        hear(0);
        assertTrue(String.valueOf(main()), main() instanceof CUETriviaInstructionsFragment);
        assertEquals(data.getInstructionalViewTitle(), text(R.id.instructionalview_title));
        assertEquals(data.getInstructionalViewBodyRight1(), text(R.id.instructionalview_bodyright1));
        assertEquals(View.VISIBLE, view(R.id.instructionalview_progress_container).getVisibility());

        // the app keeps one sound pool for the process: forget what earlier tests played
        final SoundPool sounds = ReflectionHelpers.getStaticField(StrobeHelper.class, "soundPool");
        shadowOf(sounds).clearPlayed();
        idle(4900);
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.cue_rules_countdown));
        idle(200);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.cue_rules_countdown));

        // the rules end at the tone's time + rulesDisplayDuration (10 s)
        idle(4800);
        assertTrue(main() instanceof CUETriviaInstructionsFragment);
        idle(200);
        assertTrue(main() instanceof CUETriviaGameFragment);
        assertEquals(View.VISIBLE, view(R.id.cue_trivia_question_gap_layout).getVisibility());
        assertEquals("Question 1", text(R.id.cue_trivia_gap_question_title));
    }

    @Test
    public void aRightAnswerAddsItsFrozenScoreAndWrongOrMissingOnesNothing() throws Exception {
        launch(new Intent());
        hear(0);
        idle(10_000);
        assertTrue(main() instanceof CUETriviaGameFragment);

        // question 1: title 2 s, then its timer starts 1 s later; answered right with 2.5 s left
        idle(3000);
        assertEquals(game.getQuestions().get(0).getQuestion(), text(R.id.cue_trivia_question));
        idle(7500);
        answer(1);
        final int frozen = score(R.id.cue_trivia_score_view);
        assertEquals(250, frozen, 1);
        idle(1000);
        assertEquals(frozen, score(R.id.cue_trivia_score_view));
        // the reveal: a tap now is no answer
        idle(1600);
        answer(0);
        assertEquals(frozen, score(R.id.cue_trivia_score_view));

        // question 2 answered wrong, question 3 not at all
        idle(2000);
        assertEquals(frozen, score(R.id.cue_trivia_gap_score_view));
        idle(2000 + 5000);
        assertEquals(game.getQuestions().get(1).getQuestion(), text(R.id.cue_trivia_question));
        answer(0);
        idle(5100);
        assertEquals(0, score(R.id.cue_trivia_score_view));
        idle(2000 + 2000 + 10_000);
        assertEquals(game.getQuestions().get(2).getQuestion(), text(R.id.cue_trivia_question));
        assertTrue(broadcasts.isEmpty());

        // the end: the loading messages and TRIVIA_COMPLETE with score and maximum
        idle(2100);
        assertEquals(View.VISIBLE, view(R.id.cue_trivia_form_layout).getVisibility());
        assertEquals(game.getResultViewTitleCalculating(), text(R.id.cue_trivia_question));
        final List<String> loading = Arrays.asList(
                host.getResources().getStringArray(R.array.trivia_loading_messages));
        assertTrue(loading.contains(text(R.id.cue_trivia_question_number)));
        assertEquals(Collections.singletonList("complete:" + frozen + "/3000"), broadcasts);
    }

    @Test
    public void aLateDeviceJoinsAtTheRunningQuestion() throws Exception {
        launch(new Intent());
        // heard 20 s into the game: question 2 has been running for 3 s
        hear(10_000 + 20_000);
        idle(1);
        assertTrue(main() instanceof CUETriviaGameFragment);
        assertEquals(View.VISIBLE, view(R.id.cue_trivia_question_layout).getVisibility());
        assertEquals("Question 2", text(R.id.cue_trivia_question_number));
        assertEquals(game.getQuestions().get(1).getQuestion(), text(R.id.cue_trivia_question));
        assertEquals(3000, ((ProgressBar) view(R.id.cue_trivia_count_down)).getProgress(), 10);
        // its timer ends at the question's end, 7 s on, and scores against the full 10 s
        idle(5000);
        answer(2);
        assertEquals(200, score(R.id.cue_trivia_score_view), 1);
        idle(2000 + 2100);
        assertEquals(View.VISIBLE, view(R.id.cue_trivia_question_gap_layout).getVisibility());
        assertEquals(200, score(R.id.cue_trivia_gap_score_view), 1);
    }

    @Test
    public void aDeviceLateForTheNextQuestionShowsItAtOnce() throws Exception {
        launch(new Intent());
        hear(10_000);
        // question 1 runs from 3 s to 13 s, its reveal to 15 s, the title of question 2 to 17 s
        idle(13_100);
        // the phone is busy for 4 s: the next question is due when it comes back
        ShadowSystemClock.advanceBy(Duration.ofMillis(4000));
        idle(1);
        assertEquals(View.VISIBLE, view(R.id.cue_trivia_question_layout).getVisibility());
        assertEquals(game.getQuestions().get(1).getQuestion(), text(R.id.cue_trivia_question));
    }

    @Test
    public void aToneHeardAfterTheLastQuestionEndsTheGame() throws Exception {
        launch(new Intent());
        // heard half a second after the reveal of the last question
        hear(10_000 + 3 * 14_000 + 1000 + 500);
        idle(2000);
        assertEquals(View.VISIBLE, view(R.id.cue_trivia_form_layout).getVisibility());
        assertEquals(game.getResultViewTitleCalculating(), text(R.id.cue_trivia_question));
    }

    @Test
    public void theServerRankMakesTheWinner() throws Exception {
        launch(new Intent());
        finishLate();
        awaitResult();
        assertEquals("You won! You ranked 1 of 1.", text(R.id.cue_trivia_question));
        final String score = server.posts("/trivia/score").get(0);
        assertTrue(score, score.contains("\"serviceId\":401") && score.contains("\"deviceId\":\"test-device\"")
                && score.contains("\"score\":0") && score.contains("\"triviaGameLastModified\""));
        final String query = server.posts("/trivia/leaderboard").get(0);
        assertEquals("{\"serviceId\":401,\"deviceId\":\"test-device\"}", query);
        assertEquals(host.getString(R.string.trivia_form_result_submit_and_claim), text(R.id.cue_trivia_form_submit));
    }

    @Test
    public void aBetterScoreElsewhereMakesTheLoser() throws Exception {
        launch(new Intent());
        server.putScore(401, "other-device", 700);
        finishLate();
        awaitResult();
        assertEquals("Thanks for playing! You ranked 2 of 2.", text(R.id.cue_trivia_question));
    }

    @Test
    public void theFormPostsAndTheWinnersCouponOpens() throws Exception {
        launch(new Intent());
        finishLate();
        awaitResult();
        setText(R.id.cue_trivia_form_fullname, "Ada Lovelace");
        setText(R.id.cue_trivia_form_email, "ada@example.com");
        setText(R.id.cue_trivia_form_phone, "+1 555 123 4567");
        view(R.id.cue_trivia_form_submit).performClick();
        await("the form", () -> !server.posts("/trivia/user").isEmpty());
        final String form = server.posts("/trivia/user").get(0);
        assertTrue(form, form.contains("\"name\":\"Ada Lovelace\"") && form.contains("\"email\":\"ada@example.com\"")
                && form.contains("\"phone\":\"+1 555 123 4567\"") && form.contains("\"deviceId\":\"test-device\"")
                && form.contains("\"serviceId\":401"));
        await("the form answer", () -> host.getString(R.string.trivia_form_result_claim)
                .equals(text(R.id.cue_trivia_form_submit)));
        assertTrue(view(R.id.cue_trivia_form_submit).isEnabled());

        view(R.id.cue_trivia_form_submit).performClick();
        idle(1);
        final Intent coupon = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, coupon.getAction());
        assertEquals(game.getWinnerCouponURL(), coupon.getDataString());
        assertTrue(host.calls.contains("ended:true"));
        // the game closes with TRIVIA_CANCELED
        assertNull(main());
        assertTrue(broadcasts.contains("canceled"));
    }

    @Test
    public void anIgnoredPrizeOpensNothing() throws Exception {
        launch(new Intent().putExtra(CUETriviaGameFragment.ARG_IGNORE_TRIVIA_LOSER_PRIZE, true));
        server.putScore(401, "other-device", 700);
        finishLate();
        awaitResult();
        // no loser prize: only the form is offered, then the game just closes
        assertEquals(host.getString(R.string.trivia_form_result_submit), text(R.id.cue_trivia_form_submit));
        setText(R.id.cue_trivia_form_fullname, "Ada Lovelace");
        setText(R.id.cue_trivia_form_email, "ada@example.com");
        setText(R.id.cue_trivia_form_phone, "+1 555 123 4567");
        view(R.id.cue_trivia_form_submit).performClick();
        await("the form answer", () -> host.getString(R.string.trivia_form_result_continue)
                .equals(text(R.id.cue_trivia_form_submit)));
        view(R.id.cue_trivia_form_submit).performClick();
        idle(1);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(main());
    }

    @Test
    public void theFormChecksItsFields() throws Exception {
        launch(new Intent());
        finishLate();
        setText(R.id.cue_trivia_form_fullname, "");
        setText(R.id.cue_trivia_form_email, "not-an-email");
        setText(R.id.cue_trivia_form_phone, "+1 555 123 4567");
        view(R.id.cue_trivia_form_submit).performClick();
        idle(100);
        assertNotNull(((TextInputLayout) view(R.id.cue_trivia_form_fullname_layout)).getError());
        assertNotNull(((TextInputLayout) view(R.id.cue_trivia_form_email_layout)).getError());
        assertNull(((TextInputLayout) view(R.id.cue_trivia_form_phone_layout)).getError());
        assertTrue(view(R.id.cue_trivia_form_submit).isEnabled());
        Thread.sleep(300);
        assertTrue(server.posts("/trivia/user").isEmpty());
    }

    @Test
    public void closingTheGameCancelsIt() throws Exception {
        launch(new Intent());
        hear(10_000);
        view(R.id.cue_trivia_close).performClick();
        idle(1);
        assertNull(main());
        assertTrue(host.calls.contains("canceled"));
        assertEquals(Collections.singletonList("canceled"), broadcasts);
    }

    // ------------------------------------------------------------------ helpers

    /** Joins in the reveal of the last question (no answer), so that the game ends 1.5 s on. */
    private void finishLate() {
        hear(10_000 + 3 * 14_000 + 1000 - 1500);
        idle(1600);
        assertEquals(View.VISIBLE, view(R.id.cue_trivia_form_layout).getVisibility());
    }

    /** The rank comes after the data's rank delay (5 s) and up to 2 s of jitter. */
    private void awaitResult() throws Exception {
        await("the score", () -> !server.posts("/trivia/score").isEmpty());
        for (int i = 0; i < 100 && text(R.id.cue_trivia_question).equals(game.getResultViewTitleCalculating()); i++) {
            idle(100);
            Thread.sleep(10);
        }
        assertEquals(1, server.posts("/trivia/leaderboard").size());
    }

    private Fragment main() {
        return host.getSupportFragmentManager().findFragmentByTag(MAIN);
    }

    private View view(int id) {
        return main().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int score(int id) {
        return ((ScoreView) view(id)).getScore();
    }

    private void answer(int index) {
        ((AnswersView) view(R.id.cue_trivia_answers_layout)).getChildAt(index).performClick();
    }

    private void setText(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Runs the clock on in small steps, so that no task waits behind a frame for a long step. */
    private static void idle(long ms) {
        for (long left = ms; left > 0; left -= 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 10)));
        }
    }
}
