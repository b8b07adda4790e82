/*
 * Grants every permission, starts the app and waits for the light show screen. It then swaps in
 * the demo list, picks the first demo and waits for its trigger to resolve. Next it checks the
 * resolved trigger, presses submit and checks the volume. Last, it waits for the played tone to
 * open the light show demo.
 */
package com.selrodor.live.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.CUEActivity;
import com.selrodor.live.CUEFragment;
import com.selrodor.live.CUEStartTest;
import com.selrodor.live.IdRes;
import com.selrodor.live.viewmodel.ToneResolverViewModel;
import com.selrodor.stubs.server.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 7: a demo item resolves its trigger; its button raises the volume and queues the symbol,
 * which the engine (the loopback stand-in) hears back as the demo tone that shows the demo.
 */
@RunWith(RobolectricTestRunner.class)
public class CUEDemoTest {
    /**
     * Set by the test and destroyed in tearDown.
     */
    private ActivityController<CUEActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void theDemoButtonPlaysTheTriggerAndItsToneShowsTheDemo() throws Exception {
        // Without these permissions the app shows onboarding, not the light show screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CUEStartTest.ALL_PERMISSIONS);
        controller = CUEStartTest.start(null);
        CUEActivity activity = controller.get();
        CUEStartTest.await("the light show screen", () -> CUEStartTest.mainScreen(activity) instanceof CUELightShowFragment);

        CUEFragment cueFragment = (CUEFragment) activity.getSupportFragmentManager().findFragmentById(IdRes.cue_fragment);
        // Replaces the main screen, so the fragment tagged "cue-main" becomes the demo list.
        cueFragment.switchFragment(CUEDemoListFragment.newInstance());
        // The view is created after the fragment is attached, so both must be checked before
        // requireView is used.
        CUEStartTest.await("the demo list", () -> CUEStartTest.mainScreen(activity) instanceof CUEDemoListFragment
                && CUEStartTest.mainScreen(activity).getView() != null);
        CUEDemoListFragment demoList = (CUEDemoListFragment) CUEStartTest.mainScreen(activity);
        RecyclerView list = demoList.requireView().findViewById(IdRes.cue_demo_list);
        // the sample event switches on the light show, selfie cam and trivia demos
        CUEStartTest.await("the demo items", () -> list.getChildCount() == 3);

        // The first item is the light show demo, which the final wait expects.
        list.getChildAt(0).performClick();
        // An enabled submit button marks the trigger as resolved; until then the child tagged
        // "cue-demo" may lack its view.
        CUEStartTest.await("the resolved demo", () -> {
            Fragment flow = demoList.getChildFragmentManager().findFragmentByTag("cue-demo");
            return flow instanceof CUEDemoTriggerFragment && flow.getView() != null
                    && flow.requireView().findViewById(IdRes.cue_demo_submit).isEnabled();
        });
        // the event's own demo trigger, not the bundled one
        assertEquals("1.1.1", ViewModelProviders.of(activity).get(ToneResolverViewModel.class).getResult().getValue());
        View submit = demoList.getChildFragmentManager().findFragmentByTag("cue-demo").requireView().findViewById(IdRes.cue_demo_submit);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at volume 1 makes the raise visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        submit.performClick();
        // The expected level is 60% of the maximum, truncated; a maximum of 15 gives (int) 9.0 =
        // 9.
        assertEquals((int) (0.6f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Compares the exact class, so a subclass of BaseLightShowFragment would not end the wait.
        CUEStartTest.await("the light show demo", () ->
                demoList.getChildFragmentManager().findFragmentByTag("cue-demo") != null
                && demoList.getChildFragmentManager().findFragmentByTag("cue-demo").getClass() == BaseLightShowFragment.class);
    }
}
