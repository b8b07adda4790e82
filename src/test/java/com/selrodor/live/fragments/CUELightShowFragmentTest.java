/*
 * Robolectric tests of CUELightShowFragment, run in real wall-clock time against a stub server.
 * setUp grants permissions, fixes the device id and registers a back camera. It then builds a Host
 * that loads event data from the server, adds the fragment as the "cue-main" screen and wraps the
 * host's fragment manager in a CUEFragmentManager with that tag. It waits for the event data and
 * the light shows, and hands the fragment a surface texture so the camera opens. The tests send
 * tones through the manager and then read the background colour, the torch mode of the last opened
 * camera, the fragment's views and the server's recorded posts. Shows are timed by the wall clock,
 * so idle moves the looper clock in step with real time, and every millisecond count in the
 * assertions is real time.
 */
package com.selrodor.live.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.selrodor.live.CUEControllerHolder;
import com.selrodor.live.CUEFragmentManager;
import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.stubs.server.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The light-show screen as the app shows it: the first screen of a host that loads the sample
 * event data from the stub server, tones handed on by CUEFragmentManager, the camera opened on the
 * texture (Robolectric's camera shadow has the torch).
 */
@RunWith(RobolectricTestRunner.class)
public class CUELightShowFragmentTest {

    /**
     * Tag under which setUp adds the fragment; the same string is handed to CUEFragmentManager,
     * which works over this host's fragment manager.
     */
    private static final String MAIN = "cue-main";
    /**
     * Kept apart from CUEHelpFragmentTest's container id, so the two hosts do not share an id.
     */
    private static final int CONTAINER = 0x7f7f0001;

    /** The host that CUEFragment would be: data, permissions and tone listening. */
    public static class Host extends AppCompatActivity implements CUEPermissionController, CUEControllerHolder {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            final FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
            // the event data from the server (the engine and its tone listening are left out)
            ViewModelProviders.of(this).get(CUEDataViewModel.class).loadData(true);
        }

        /**
         * Permissions are granted in setUp and the engine is left out, so these callbacks and the
         * mode and tone-listening methods do nothing.
         */
        @Override
        public void onPermissionsAccepted() {
        }

        @Override
        public void requestPermissions(String[] permissions) {
        }

        @Override
        public void setMode(int mode) {
        }

        @Override
        public void startToneListening() {
        }

        @Override
        public void stopToneListening() {
        }
    }

    private StubServer server;
    /**
     * Kept beside host so that the camera test can pause, stop, restart and resume the activity.
     */
    private ActivityController<Host> hostController;
    private Host host;
    private CUELightShowFragment fragment;
    private CUEFragmentManager manager;
    private CUEData data;

    /**
     * setUp calls StubServer.start again to get the instance for its own field; each test then
     * resets it before use.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Assertions such as a single leaderboard post, or no form post at all, rely on each test
        // starting from this reset.
        server.reset();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Fixed ANDROID_ID, which showWinnerForm expects to find as the deviceId of the score
        // post.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing, so the fragment has a camera to open and a torch to
        // drive.
        ShadowCamera.addCameraInfo(0, back);

        hostController = Robolectric.buildActivity(Host.class).setup();
        host = hostController.get();
        fragment = CUELightShowFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().replace(CONTAINER, fragment, MAIN).commitNow();
        // The manager is given the tag under which the fragment was just added, so triggerTone is
        // aimed at this fragment.
        manager = new CUEFragmentManager(host.getSupportFragmentManager(), MAIN);

        final CUEDataViewModel dataViewModel = ViewModelProviders.of(host).get(CUEDataViewModel.class);
        // Both values are needed: show() reads the light shows through data.getServices, and the
        // fragment needs the shows in order to play them.
        await("the event data", () -> dataViewModel.getCueData().getValue() != null
                && dataViewModel.getLightShows().getValue() != null);
        data = dataViewModel.getCueData().getValue();
        // the preview texture comes up: the camera opens
        fragment.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        // idle(0) drains the looper once without moving its clock, so whatever the surface
        // callback posted has run before any test begins.
        idle(0);
    }

    @Test
    public void aShowPaintsTheScreenAndDrivesTheTorchAtItsTimes() throws Exception {
        // Picks a bowl section, so that the colour flash at 1 s, which is for the bowls, applies
        // here; the floor test shows the opposite case.
        chooseSection("Upper bowl");
        play(show(102), "1.2.1");

        // At 200 ms the torch is on and the listening banner is hidden.
        idle(200);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(View.GONE, view(R.id.light_show_home_banner).getVisibility());
        // At 700 ms in total the torch is off again, and no show colour is on screen yet.
        idle(500);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertFalse(isShowColor(backgroundColor()));
        // the colour flash at 1 s fades in for 3 s
        idle(3600);
        // At 4300 ms in total, more than the 1 s start plus the 3 s fade, the screen shows one of
        // the show's colours.
        assertTrue(isShowColor(backgroundColor()));

        // the show ends at 9 s and the listening banner returns
        idle(5700);
        // At 10000 ms in total, past the 9 s end, the show has stopped.
        assertFalse(fragment.isRunning());
        assertEquals(View.VISIBLE, view(R.id.light_show_home_banner).getVisibility());
    }

    @Test
    public void aLiveFlashSetsTheColourAndTheTorchWithItsWatchdog() throws Exception {
        // A null result means the tone was taken by the light show on screen; a live tone needs no
        // show to have been played first.
        assertNull(manager.triggerTone(CUETone.live("5.1.1")));
        idle(100);
        // The 5.1.1 tone sets this exact background colour after 100 ms.
        assertEquals(Color.parseColor("#FF1744"), backgroundColor());

        assertNull(manager.triggerTone(CUETone.live("5.1.2")));
        idle(100);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        idle(3100);
        // The torch went on by 100 ms and is off by 3200 ms, although no tone asked for it to
        // stop; the watchdog switched it off.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());

        // a repeated request restarts the watchdog
        assertNull(manager.triggerTone(CUETone.live("5.1.2")));
        idle(2000);
        // Worked timing: the first request is at 0 and this one is at 2000 ms. At 3500 ms the
        // torch is still on, which the first watchdog alone would not allow, and at 5500 ms, 3500
        // ms after this request, it is off.
        assertNull(manager.triggerTone(CUETone.live("5.1.2")));
        idle(1500);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        idle(2000);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void aChosenSectionSkipsTheFlashesOfOtherSections() throws Exception {
        final TextView title = (TextView) view(R.id.cue_section_selector_title);
        // The section selector shows before any section is chosen.
        assertEquals(View.VISIBLE, view(R.id.cue_section_selector).getVisibility());
        title.performClick();
        idle(500);
        final RecyclerView list = (RecyclerView) view(R.id.cue_section_selector_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // Position 0 is the floor, as the title check after the submit confirms.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        view(R.id.cue_section_selector_submit).performClick();
        idle(500);
        assertEquals("Section: Floor", title.getText().toString());

        play(show(102), "1.2.1");
        idle(200);
        // Flashes for every section still reach the floor, since the torch comes on at 200 ms here
        // too.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        // the colour flash at 1 s (a 3 s fade) is for the bowls, not the floor
        idle(4100);
        assertFalse(isShowColor(backgroundColor()));
    }

    @Test
    public void theScoreFlashAndTheWinnerFormReachTheScoreServer() throws Exception {
        // Leaves the winner form on screen, with the score and leaderboard posts already checked.
        showWinnerForm();
        assertEquals("You won a free T-shirt! Show this screen at the fan shop.",
                ((TextView) view(R.id.cue_lightshow_winner_message)).getText().toString());

        setText(R.id.cue_trivia_form_fullname, "Ada Lovelace");
        setText(R.id.cue_trivia_form_email, "ada@example.com");
        setText(R.id.cue_trivia_form_phone, "+1 555 123 4567");
        view(R.id.cue_trivia_form_submit).performClick();
        // server.posts gives the request bodies received on one path, in the order they came.
        await("the form", () -> !server.posts("/trivia/user").isEmpty());
        final String form = server.posts("/trivia/user").get(0);
        // The form body must carry the typed email and the service id of show 101; the body is
        // passed as the message so a failure shows it.
        assertTrue(form, form.contains("\"email\":\"ada@example.com\"") && form.contains("\"serviceId\":101"));
        // the answer closes the form
        await("the form answer", () -> view(R.id.cue_trivia_form_submit) == null
                || !view(R.id.cue_trivia_form_submit).isShown());
    }

    @Test
    public void theWinnerFormChecksItsFields() throws Exception {
        showWinnerForm();
        // A blank name and a malformed email should each mark an error on their layouts, while a
        // valid phone should not.
        setText(R.id.cue_trivia_form_fullname, "");
        setText(R.id.cue_trivia_form_email, "not-an-email");
        setText(R.id.cue_trivia_form_phone, "+1 555 123 4567");
        view(R.id.cue_trivia_form_submit).performClick();
        idle(100);

        assertNotNull(((TextInputLayout) view(R.id.cue_trivia_form_fullname_layout)).getError());
        assertNotNull(((TextInputLayout) view(R.id.cue_trivia_form_email_layout)).getError());
        assertNull(((TextInputLayout) view(R.id.cue_trivia_form_phone_layout)).getError());
        // The button stays enabled after the failed check, so the user can correct the fields and
        // submit again.
        assertTrue(view(R.id.cue_trivia_form_submit).isEnabled());
        // Waits 300 ms of real time so that a post, had one been sent, would have reached the
        // server before the check below.
        Thread.sleep(300);
        assertTrue(server.posts("/trivia/user").isEmpty());
    }

    @Test
    public void theReviewIsRequestedAtTheEndOfAShowUntilAReviewFlowCompleted() throws Exception {
        // the tone came 8.5 s into the show: it ends in 0.7 s
        play(show(102), "1.2.1", 8500);
        // 1000 ms takes the show past its end, where the review request is made.
        idle(1000);
        // no Play Store here: the review request falls back to the store page
        final Intent store = shadowOf(host).getNextStartedActivity();
        assertNotNull(store);
        // The started intent is aimed at the store package.
        assertEquals("com.android.vending", store.getPackage());
        // opened once
        assertNull(shadowOf(host).getNextStartedActivity());

        // a completed review flow leaves its time: no request after the next show
        host.getSharedPreferences("reviews", Context.MODE_PRIVATE).edit()
                .putLong("pref:review_requested", System.currentTimeMillis()).apply();
        // The same late tone again, now with the review time stored in preferences.
        play(show(102), "1.2.1", 8500);
        idle(1000);
        assertFalse(fragment.isRunning());
        // The show has ended and no activity was started, because a review time is stored.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void withoutAStoreAppTheReviewRequestOpensNothing() throws Exception {
        // the system finds no app for the store page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The show ends within the next second, as in the review test above.
        play(show(102), "1.2.1", 8500);
        idle(1000);
        assertFalse(fragment.isRunning());
        // With no app to handle the store page, no activity is started at all.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void holdingTheRecordButtonRecordsAVideoOfAtLeastOneAndAHalfSeconds() throws Exception {
        assertFalse(new File(host.getFilesDir(), "CUELive").exists());
        final View button = view(R.id.light_show_record);
        // The same down time goes into both events so they form a single gesture.
        final long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent first, so the button stays pressed long enough for the long
        // press to fire.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // held until the long press starts the recording (its folder is made), then released
        await("the recording", new File(host.getFilesDir(), "CUELive")::isDirectory);
        // The release is sent only after the recording folder exists, so the recording has really
        // started before the finger lifts.
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle(100);
        // the video goes on until 1.5 s have passed
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // 1600 ms carries the recording past its 1.5 s minimum; exactly one .mp4 path must then
        // have been scanned.
        idle(1600);
        final List<String> scanned = Arrays.asList(ShadowMediaScannerConnection.getSavedPaths().toArray(new String[0]));
        assertEquals(1, scanned.size());
        assertTrue(scanned.get(0), scanned.get(0).endsWith(".mp4"));
        // The button is enabled again once the recording is done.
        assertTrue(button.isEnabled());
    }

    @Test
    public void theStoppedScreenLeavesTheCameraToOtherAppsAndTakesItBackWhenItStartsAgain() throws Exception {
        // the preview's surface outlives the stop, as a TextureView's does
        ((TextureView) view(R.id.cue_texture_view)).setSurfaceTexture(new SurfaceTexture(0));
        assertNotNull(camera());
        // Stopping the host must let go of the camera, so the private camera field is null
        // afterwards.
        hostController.pause().stop();
        assertNull(camera());
        hostController.restart().resume();
        // After the restart, idle(0) runs the posted work; preview running on the newly opened
        // camera shows it was taken back from the surface that outlived the stop.
        idle(0);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    // ------------------------------------------------------------------ helpers

    private Camera camera() {
        // Reads the controller's private field "camera" by reflection; null means no camera is
        // held.
        return ReflectionHelpers.getField(fragment.getCameraController(), "camera");
    }

    /** Plays show 101 from its second trigger to its end, the score server making us the winner. */
    private void showWinnerForm() throws Exception {
        play(show(101), "1.1.2");
        // the show starts 5 s in: the score flash comes at 10.5 s
        idle(5600);
        // The score post is sent on its own schedule, so the test polls for it instead of checking
        // at a fixed time.
        await("the score", () -> !server.posts("/trivia/score").isEmpty());
        final String score = server.posts("/trivia/score").get(0);
        // The score post carries the show's service id and the ANDROID_ID fixed in setUp.
        assertTrue(score, score.contains("\"serviceId\":101") && score.contains("\"deviceId\":\"test-device\""));
        // the rank comes after the data's rank delay, the form at the end of the show (20 s)
        await("the end of the show", () -> !fragment.isRunning());
        // Exactly one leaderboard request by the end of the show.
        assertEquals(1, server.posts("/trivia/leaderboard").size());
        assertNotNull(view(R.id.cue_trivia_form_submit));
        assertTrue(view(R.id.cue_trivia_form_submit).isShown());
    }

    /**
     * Searches the loaded services in a line; a missing id throws AssertionError, so the test
     * fails with a clear message instead of a null.
     */
    private LightShow show(int serviceId) {
        for (LightShow show : data.getServices().getLightShows()) {
            if (show.getService().getId() == serviceId) return show;
        }
        throw new AssertionError("no show " + serviceId);
    }

    private void play(LightShow show, String symbol) {
        play(show, symbol, 0);
    }

    /** A tone of the show heard some time ago. */
    private void play(LightShow show, String symbol, long ago) {
        // Timestamps the tone ago milliseconds in the past, so the fragment starts the show that
        // far in.
        final CUETone tone = CUETone.fromTrigger(show, symbol, 0, System.currentTimeMillis() - ago);
        // the light show on screen takes the tone in place
        assertNull(manager.triggerTone(tone));
        // Confirms that the fragment on screen now holds this show.
        assertEquals(show, fragment.getLightShow());
    }

    private void chooseSection(String section) {
        // Stores the section through PermissionRequest before any show is played.
        com.selrodor.live.utils.content.PermissionRequest.create(host).setSection(section);
    }

    private View view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private void setText(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Gives 0 when the background is missing or not a plain colour; 0 matches none of the show
     * colours.
     */
    private int backgroundColor() {
        final Drawable background = view(R.id.light_show_color_background).getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    /**
     * A colour counts only when it equals one of these three exactly, so a fade caught halfway
     * gives false.
     */
    private static boolean isShowColor(int color) {
        return color == Color.parseColor("#FFFFFF") || color == Color.parseColor("#FF9100")
                || color == Color.parseColor("#00B0FF");
    }

    private static String flashMode() {
        // Opens the camera by the id that was opened last and reads the flash mode from its
        // parameters.
        return Camera.open(ShadowCamera.getLastOpenedCameraId()).getParameters().getFlashMode();
    }

    /**
     * Runs the main looper for ms of wall-clock time, its clock kept in step: shows are timed by
     * the wall clock and wait with the looper.
     */
    private static void idle(long ms) throws InterruptedException {
        // Worked case, idle(200): each round sleeps about 5 ms, takes the real time passed (capped
        // at 200) as the target, and advances the looper only by the part not yet done. It stops
        // once done reaches 200; idle(0) only drains the looper once.
        final long start = System.currentTimeMillis();
        long done = 0;
        shadowOf(Looper.getMainLooper()).idle();
        while (done < ms) {
            Thread.sleep(5);
            // Capping at ms keeps the looper clock from running past the requested time when the
            // last sleep runs long.
            final long target = Math.min(ms, System.currentTimeMillis() - start);
            if (target > done) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(target - done));
                done = target;
            }
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 20 s real-time limit. Each round runs idle(20), so the looper clock keeps pace with real
        // time while the test waits.
        final long end = System.currentTimeMillis() + 20_000L;
        while (System.currentTimeMillis() < end) {
            idle(20);
            if (condition.getAsBoolean()) return;
        }
        fail("Timed out waiting for " + what);
    }
}
