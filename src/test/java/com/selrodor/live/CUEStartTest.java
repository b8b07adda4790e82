/*
 * Starts CUEActivity the way the app's own launch does and waits for its main screen, in
 * Robolectric. start adds the client API key to an intent, and startWith clears two library
 * statics, starts the process and builds the activity. The activity is left resumed by setup().
 * await then drives the main looper until a condition holds, and mainScreen reads the fragment
 * tagged "cue-main". The permission list and these static helpers are shared with the BLE and demo
 * tests. Each test's controller is torn down afterwards.
 */
package com.selrodor.live;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEOnboardingFragment;
import com.selrodor.start.AppLauncher;
import com.selrodor.stubs.server.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: the start shows onboarding on a first start, else the light show screen, and listens. */
@RunWith(RobolectricTestRunner.class)
public class CUEStartTest {
    /**
     * Granting every one of these puts the app on its light show path; the second test holds none
     * and lands on onboarding instead.
     */
    public static final String[] ALL_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Each test assigns this, and tearDown destroys it; it stays null if start threw before
     * returning.
     */
    private ActivityController<CUEActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class, so all tests share one stub server.
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Walks the resumed activity back down in lifecycle order; the null check covers a test
        // that failed before its controller was set.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** CUEActivity as SplashActivity starts it, in a new process (AppLauncher.startProcess). */
    public static ActivityController<CUEActivity> start(Bundle extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CUEActivity.class)
                .putExtra(CUEActivity.EXTRA_CUE_API_KEY, app.getString(StringRes.cue_client_api_key));
        // Extras are merged after the key, so a bundle carrying EXTRA_CUE_API_KEY replaces it.
        if (extras != null) intent.putExtras(extras);
        return startWith(intent);
    }

    /** CUEActivity started by the intent, in a new process. */
    public static ActivityController<CUEActivity> startWith(Intent intent) throws Exception {
        // lifecycle 2.2's AndroidViewModelFactory and LocalBroadcastManager keep the first Application
        // that they are given (and its receivers) in a static; each test has an Application of its own
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AppLauncher.startProcess();
        // setup() drives create, start, resume and visible, so the activity is resumed when
        // returned.
        return Robolectric.buildActivity(CUEActivity.class, intent).setup();
    }

    /** Runs the main looper, its clock going on (animations, delays), until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20 s deadline is wall-clock time, while each pass advances the looper's simulated
        // clock by 50 ms. The sleep gives background threads, such as calls to the stub server,
        // time to finish. The condition is checked only after idling, so even a condition that
        // already holds costs one 50 ms step; on timeout, fail throws an AssertionError.
        final long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("Timed out waiting for " + what);
    }

    public static Fragment mainScreen(CUEActivity activity) {
        // Returns null until a child tagged "cue-main" exists, which the instanceof checks in
        // callers treat as not yet; if no CUEFragment is attached, the cast or the call throws
        // instead.
        CUEFragment cueFragment = (CUEFragment) activity.getSupportFragmentManager().findFragmentById(IdRes.cue_fragment);
        return cueFragment.getChildFragmentManager().findFragmentByTag("cue-main");
    }

    @Test
    public void withThePermissionsHeldTheLightShowListens() throws Exception {
        // Granted before start so the activity finds them held on its first check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL_PERMISSIONS);
        controller = start(null);
        await("the light show screen", () -> mainScreen(controller.get()) instanceof CUELightShowFragment);
        assertTrue(CUEEngine.getInstance().isListening());
    }

    @Test
    public void aFirstStartWithoutPermissionsShowsOnboarding() throws Exception {
        // Nothing is granted here, and each test gets a fresh Application, so no permission is
        // held.
        controller = start(null);
        await("onboarding", () -> mainScreen(controller.get()) instanceof CUEOnboardingFragment);
    }
}
