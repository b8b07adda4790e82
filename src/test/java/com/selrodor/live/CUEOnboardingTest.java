/*
 * Walks a fresh CUEActivity, started with no permissions granted, through the onboarding pager.
 * Each page's button is clicked, each permission request is answered as the system would answer
 * it, and the test ends on the light show screen with the engine listening.
 */
package com.selrodor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEOnboardingFragment;
import com.selrodor.stubs.server.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Job 3: the onboarding pages ask for their permissions; the last one starts listening. */
@RunWith(RobolectricTestRunner.class)
public class CUEOnboardingTest {
    private ActivityController<CUEActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Destroying the activity stops its work before the next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Waits until the pager shows the page, then until that page's fragment has a view.
     */
    private View page(CUEOnboardingFragment onboarding, int position) throws Exception {
        ViewPager pager = onboarding.requireView().findViewById(IdRes.cue_onboarding_pager);
        CUEStartTest.await("page " + position, () -> pager.getCurrentItem() == position);
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, and that tag
        // is how the page fragment is found.
        String tag = "android:switcher:" + IdRes.cue_onboarding_pager + ":" + position;
        CUEStartTest.await("the view of page " + position, () -> {
            Fragment page = onboarding.getChildFragmentManager().findFragmentByTag(tag);
            return page != null && page.getView() != null;
        });
        return onboarding.getChildFragmentManager().findFragmentByTag(tag).requireView();
    }

    /** The user allows what the page asked for. */
    private void allow(String... expected) {
        CUEActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must list exactly these permissions, in this order.
        assertEquals(Arrays.asList(expected), Arrays.asList(request.requestedPermissions));
        // Granting in the shadow too makes later permission checks see the grant, not only the
        // result callback.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(expected);
        int[] results = new int[expected.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // as the system's answer does: the activity may ask again afterwards
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, expected, results);
    }

    @Test
    public void theLastPageStartsListening() throws Exception {
        // No extras and no granted permissions, so the app opens on onboarding.
        controller = CUEStartTest.start(null);
        CUEActivity activity = controller.get();
        CUEStartTest.await("onboarding", () -> CUEStartTest.mainScreen(activity) instanceof CUEOnboardingFragment);
        CUEOnboardingFragment onboarding = (CUEOnboardingFragment) CUEStartTest.mainScreen(activity);

        // Page 0's invitation button moves the pager on.
        page(onboarding, 0).findViewById(IdRes.cue_onboarding_invitation_submit).performClick();
        // the event page needs no permission
        page(onboarding, 1).findViewById(IdRes.cue_onboarding_submit).performClick();
        // Page 2 asks for the microphone only.
        page(onboarding, 2).findViewById(IdRes.cue_onboarding_submit).performClick();
        allow(android.Manifest.permission.RECORD_AUDIO);
        // Page 3 asks for camera and storage together, in one request.
        page(onboarding, 3).findViewById(IdRes.cue_onboarding_submit).performClick();
        allow(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the notifications page isn't required: the user skips it
        View skip = page(onboarding, 4).findViewById(IdRes.cue_onboarding_skip);
        // The skip button must be visible on this page.
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();

        CUEStartTest.await("the light show screen", () -> CUEStartTest.mainScreen(activity) instanceof CUELightShowFragment);
        // Ending onboarding also leaves the engine singleton listening.
        assertTrue(CUEEngine.getInstance().isListening());
    }
}
