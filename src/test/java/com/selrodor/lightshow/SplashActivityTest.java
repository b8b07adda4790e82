/*
 * Checks that SplashActivity, run under CUELiveApp, starts CUEActivity with the client API key
 * from resources and then finishes itself.
 */
package com.selrodor.lightshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selrodor.live.CUEActivity;
import com.selrodor.oklahomastate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startHandsTheApiKeyToTheMainActivity() {
        // Fails early if Robolectric runs the test with some other Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CUELiveApp);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The shadow records the started intent instead of launching the activity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CUEActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(splash.getString(R.string.cue_client_api_key), next.getStringExtra(CUEActivity.EXTRA_CUE_API_KEY));
        // isFinishing is true once finish has been called during setup.
        assertTrue(splash.isFinishing());
    }
}
