/*
 * Posts a notification through NotificationHelper with an intent that carries the trigger "4.1.1",
 * reads the posted notification back from the shadow NotificationManager, and starts CUEActivity
 * with the intent saved in its content PendingIntent. The test then waits until the activity's
 * main screen is the UPN fragment. The stub server is started once for the class, and the activity
 * built by each test is shut down after it.
 */
package com.selrodor.live.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selrodor.live.CUEActivity;
import com.selrodor.live.CUEStartTest;
import com.selrodor.live.DimenRes;
import com.selrodor.live.StringRes;
import com.selrodor.live.fragments.CUEUpnFragment;
import com.selrodor.stubs.server.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 9: a notification's tap opens CUEActivity, which runs the notification's trigger. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Kept as a field so tearDown can shut the activity down even when an assertion fails midway;
     * it stays null when the test failed before starting one.
     */
    private ActivityController<CUEActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Steps through pause, stop and destroy in lifecycle order; skipped when no activity was
        // started.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void theTappedNotificationsTriggerIsRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before anything else runs, so later steps see a fully permitted
        // app.
        shadowOf(app).grantPermissions(CUEStartTest.ALL_PERMISSIONS);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the channel was made at start
        assertNotNull(manager.getNotificationChannel(app.getString(StringRes.cue_notification_channel_id)));

        // as BleTriggerProcessor shows a UPN heard over Bluetooth
        Intent intent = new Intent(app, CUEActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("arg:trigger", "4.1.1");
        // Expected to post under the integer resource cue_notification_id, the id used for the
        // lookup below.
        NotificationHelper.show(app, "Fan shop", "Visit us at gate 4", intent);

        // If show posted under another id, this lookup finds nothing and the title check fails.
        Notification notification = shadowOf(manager).getNotification(app.getResources().getInteger(DimenRes.cue_notification_id));
        assertEquals("Fan shop", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent gives back the intent wrapped by the PendingIntent, the one a tap would
        // launch; starting the activity with it stands in for the tap.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();

        controller = CUEStartTest.startWith(tapped);
        // Polls until the main screen is a CUEUpnFragment, which shows that the trigger extra
        // travelled through the notification to the activity.
        CUEStartTest.await("the UPN screen", () -> CUEStartTest.mainScreen(controller.get()) instanceof CUEUpnFragment);
    }
}
