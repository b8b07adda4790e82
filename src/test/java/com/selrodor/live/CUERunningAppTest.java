/*
 * End-to-end tests of the running app under Robolectric against the stub server. Each test starts
 * CUEActivity with the drawer menu on and waits for the light show screen to hold event data. It
 * then queues triggers on the engine and checks the screens, the server's recorded posts and its
 * stored scores. Helpers play trivia show 101, lose it against a preset best score, send the
 * winner form and sample the screen's pixels.
 */
package com.selrodor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.selrodor.engine.CUEEngine;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEUpnFragment;
import com.selrodor.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The app from its start (CUEActivity as SplashActivity starts it) with the permissions held, on
 * the sample event from the stub server, cues heard through the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class CUERunningAppTest {
    /**
     * The stub server is shared across tests; setUp resets it, so each test starts with no earlier
     * posts or scores.
     */
    private StubServer server;
    private ActivityController<CUEActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CUEStartTest.ALL_PERMISSIONS);
        // A fixed device id, distinct from the another-device that putScore uses for the rival
        // score.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    @After
    public void tearDown() {
        // The engine singleton outlives the activity, so transmission is turned off after each
        // test.
        stopApp();
        CUEEngine.getInstance().setTransmittingEnabled(false);
    }

    /** Starts the app, its drawer menu on, and waits for the light show screen to listen with data. */
    private void startApp() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean(CUEActivity.EXTRA_CUE_ENABLE_NAVIGATION_MENU, true);
        controller = CUEStartTest.start(extras);
        // Triggers are queued only after the light show reports its data ready.
        CUEStartTest.await("the light show screen with data", () -> lightShow() != null && lightShow().isDataReady());
        // the engine stand-in hands queued cues back as heard
        CUEEngine.getInstance().setTransmittingEnabled(true);
    }

    private void stopApp() {
        if (controller != null) controller.pause().stop().destroy();
        // Clearing the field makes a second stopApp, such as the one in tearDown, do nothing.
        controller = null;
    }

    private CUELightShowFragment lightShow() {
        // Null when another screen, such as a UPN, is on top, so awaits can test for it.
        return CUEStartTest.mainScreen(controller.get()) instanceof CUELightShowFragment
                ? (CUELightShowFragment) CUEStartTest.mainScreen(controller.get()) : null;
    }

    private Menu menu() {
        return ((NavigationView) controller.get().findViewById(IdRes.cue_navigation_view)).getMenu();
    }

    /** The colour at the middle of the view in a picture of the screen; 0 while it is off screen. */
    private int screenColourAt(View view) {
        View root = controller.get().getWindow().getDecorView();
        // Draws the decor view into a bitmap the size of the window, so that pixels can be read.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the view's centre: a 50 by 40 view at (100, 200) gives (125, 220).
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        // A centre outside the bitmap, as for a view laid out off screen, gives 0.
        return x >= 0 && y >= 0 && x < screen.getWidth() && y < screen.getHeight() ? screen.getPixel(x, y) : 0;
    }

    private View lightShowView(int id) {
        return lightShow().requireView().findViewById(id);
    }

    private boolean winnerFormShown() {
        View submit = lightShowView(IdRes.cue_trivia_form_submit);
        // isShown needs the view and all its ancestors to be visible, so a form inside a hidden
        // container counts as not shown.
        return submit != null && submit.isShown();
    }

    private void sendWinnerForm() throws Exception {
        View submit = lightShowView(IdRes.cue_trivia_form_submit);
        assertTrue(submit.isEnabled());
        submit.performClick();
        CUEStartTest.await("the sent form", () -> !winnerFormShown());
        // Exactly one post to /trivia/user is expected: the server is reset before each show, so
        // only this form counts.
        assertEquals(1, server.posts("/trivia/user").size());
    }

    /** Show 101 from its second cue: its score at 5.5 s, then the rank, its end at 15 s. */
    private void playShow101() throws Exception {
        CUEEngine.getInstance().queueTrigger("1.1.2");
        CUEStartTest.await("the show", () -> lightShow().isRunning());
        // The show is judged only once its score has reached the server.
        CUEStartTest.await("the score", () -> !server.posts("/trivia/score").isEmpty());
    }

    /** The app started and show 101 lost: another device has the best score, so the show is released when the rank comes. */
    private void startAppAndLoseShow101() throws Exception {
        // No int score this device posts can exceed Integer.MAX_VALUE.
        server.putScore(101, "another-device", Integer.MAX_VALUE);
        startApp();
        playShow101();
        CUEStartTest.await("the released show", () -> !lightShow().isRunning());
    }

    @Test
    public void anImageUpnShowsTheEventsImage() throws Exception {
        startApp();
        // Trigger 4.1.1 opens an image UPN over the light show.
        CUEEngine.getInstance().queueTrigger("4.1.1");
        CUEStartTest.await("the UPN", () -> CUEStartTest.mainScreen(controller.get()) instanceof CUEUpnFragment);
        // the first page's image, upn-1.png, is purple
        View image = CUEStartTest.mainScreen(controller.get()).requireView().findViewById(IdRes.cue_upn_image);
        // The colour is polled until the image is drawn at the view's centre.
        CUEStartTest.await("the image on screen", () -> screenColourAt(image) == 0xFF8E24AA);
    }

    @Test
    public void aRecreatedActivityKeepsTheUpnOnScreen() throws Exception {
        startApp();
        CUEEngine.getInstance().queueTrigger("4.1.1");
        CUEStartTest.await("the UPN", () -> CUEStartTest.mainScreen(controller.get()) instanceof CUEUpnFragment);
        // as on a rotation
        controller.recreate();
        // The recreated activity has new fragment instances, so CUEFragment is looked up again.
        CUEFragment cueFragment = (CUEFragment) controller.get().getSupportFragmentManager().findFragmentById(IdRes.cue_fragment);
        CUEStartTest.await("a screen with data", cueFragment::isDataReady);
        // Running a second of queued main-thread work checks that nothing delayed replaces the UPN
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(CUEUpnFragment.class, CUEStartTest.mainScreen(controller.get()).getClass());
        // One back stack entry: the UPN above the light show.
        assertEquals(1, cueFragment.getChildFragmentManager().getBackStackEntryCount());
        // a second rotation detaches the light show below, which has not come on screen since
        controller.recreate();
        // Checked without waiting, so the recreation itself must restore the UPN.
        assertEquals(CUEUpnFragment.class, CUEStartTest.mainScreen(controller.get()).getClass());
        // and back leads to the light show below it
        controller.get().onBackPressed();
        CUEStartTest.await("the light show again", () -> lightShow() != null && lightShow().isResumed());
    }

    @Test
    public void aStartWithoutTheServerShowsTheCachedEventAndAChangedEventReplacesIt() throws Exception {
        // the first start fetches and caches the event
        startApp();
        // The full menu shows that the event arrived before the app is stopped.
        CUEStartTest.await("the event's menu", () -> menu().size() == 6);
        stopApp();

        // With the server down, the next start can only use the cached event.
        StubServer.stop();
        try {
            startApp();
            assertEquals("Live Show", menu().findItem(IdRes.nav_live).getTitle().toString());
            assertEquals(6, menu().size());
            // The cached data alone is enough for the section selector and for show 1.2.1 to run.
            assertEquals(View.VISIBLE, lightShowView(IdRes.cue_section_selector).getVisibility());
            CUEEngine.getInstance().queueTrigger("1.2.1");
            CUEStartTest.await("the show", () -> lightShow().isRunning());
            stopApp();

            // the server back, with a changed event
            String json = new String(Files.readAllBytes(Paths.get("stubs/data/events/sample-event-key.json")), StandardCharsets.UTF_8);
            // The changed copy is written under target, and cue.stub.data points the server at its
            // parent directory, the one that holds events.
            Path changed = Files.createDirectories(Paths.get("target/changed-stub-data/events"));
            Files.write(changed.resolve("sample-event-key.json"),
                    json.replace("\"Live Show\"", "\"Tonight\"").getBytes(StandardCharsets.UTF_8));
            System.setProperty("cue.stub.data", changed.getParent().toString());
            StubServer.start();
            startApp();
            // Awaited, since the cached title may show before the fetched one replaces it.
            CUEStartTest.await("the changed event", () -> "Tonight".equals(menu().findItem(IdRes.nav_live).getTitle().toString()));
        } finally {
            // The server is static, so it is restarted with its default data whatever the outcome.
            StubServer.stop();
            System.clearProperty("cue.stub.data");
            StubServer.start();
        }
    }

    @Test
    public void afterALosingShowAUpnCueOpensItsUpn() throws Exception {
        startAppAndLoseShow101();
        // After the lost show is released, another UPN cue, 4.2.1, must still open its UPN.
        CUEEngine.getInstance().queueTrigger("4.2.1");
        CUEStartTest.await("the UPN", () -> CUEStartTest.mainScreen(controller.get()) instanceof CUEUpnFragment);
    }

    @Test
    public void twoWinningShowsInARowEachShowTheWinnerForm() throws Exception {
        startApp();
        for (int show = 0; show < 2; show++) {
            // Reset clears the first show's score post, so the second await waits for a new one.
            server.reset();
            playShow101();
            CUEStartTest.await("the end of the show", () -> !lightShow().isRunning());
            assertTrue(lightShowView(IdRes.cue_trivia_form_submit).isShown());
        }
    }

    @Test
    public void aWinAfterAUpnAndBackShowsTheWinnerFormOnTheLightShowAgain() throws Exception {
        startApp();
        playShow101();
        CUEStartTest.await("the winner form", this::winnerFormShown);
        CUEEngine.getInstance().queueTrigger("4.1.1");
        CUEStartTest.await("the UPN", () -> CUEStartTest.mainScreen(controller.get()) instanceof CUEUpnFragment);
        controller.get().onBackPressed();
        // Back returns to the light show, whose view is created anew.
        CUEStartTest.await("the light show screen", () -> lightShow() != null && lightShow().getView() != null);

        server.reset();
        playShow101();
        CUEStartTest.await("the winner form on the light show's new view", this::winnerFormShown);
    }

    @Test
    public void afterALostShowAndAfterASentWinnerFormTheNextShowEndsByItsOwnResult() throws Exception {
        startAppAndLoseShow101();

        // the next show has the best score: it posts its own and wins
        server.reset();
        // After the reset the rival score is gone, so this show wins.
        playShow101();
        CUEStartTest.await("the winner form", this::winnerFormShown);
        ((TextView) lightShowView(IdRes.cue_trivia_form_fullname)).setText("Ada Lovelace");
        ((TextView) lightShowView(IdRes.cue_trivia_form_email)).setText("ada@example.com");
        ((TextView) lightShowView(IdRes.cue_trivia_form_phone)).setText("+15555550100");
        sendWinnerForm();

        // the form shown again is sent as the first was
        server.reset();
        playShow101();
        CUEStartTest.await("the winner form again", this::winnerFormShown);
        // The second winner form is sent like the first, again as exactly one post.
        sendWinnerForm();
    }
}
