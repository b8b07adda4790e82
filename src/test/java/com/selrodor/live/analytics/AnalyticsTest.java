/*
 * Sends one event and one error through Analytics and then checks Robolectric's log for what the
 * loggers wrote under their tags.
 */
package com.selrodor.live.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 8: events and errors go by local broadcast to the app's AnalyticsLogger (Firebase stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * True if any log entry under the tag contains the text as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void anEventAndAnErrorReachTheLogger() {
        Application app = RuntimeEnvironment.getApplication();
        Analytics.trackEvent(app, new AnalyticsEvent.Builder("light_show_started").addParam("show", "101").build());
        Analytics.trackErrorWithThrowable(app, "no camera", new IllegalStateException("camera in use"));
        // Local broadcasts are delivered on the main looper, so nothing is logged until it idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(logged("FirebaseAnalytics", "light_show_started"));
        // The event's parameter is expected to appear in the log as "show=101".
        assertTrue(logged("FirebaseAnalytics", "show=101"));
        assertTrue(logged("FirebaseCrashlytics", "no camera"));
        boolean recorded = false;
        // ORs over all entries, so one entry carrying the exception is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
            recorded |= item.throwable instanceof IllegalStateException;
        }
        assertTrue(recorded);
    }
}
