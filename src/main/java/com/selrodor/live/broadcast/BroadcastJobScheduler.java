/*
 * Adds and removes the recurring background job, tagged "broadcast", that runs
 * CUEBroadcastReceiverService through a dispatcher on the Google Play driver.
 */
package com.selrodor.live.broadcast;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

class BroadcastJobScheduler {

  static void schedule(Context context) {
    // Cancelling first, together with setReplaceCurrent, leaves at most one job under the tag even
    // when the app goes to the background again and again.
    cancel(context);
    FirebaseJobDispatcher dispatcher =
        new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));

    dispatcher.schedule(dispatcher.newJobBuilder()
        .setService(CUEBroadcastReceiverService.class)
        .setTag("broadcast")
        .setRecurring(true)
        .setReplaceCurrent(true)
        .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
        .setTrigger(Trigger.executionWindow(5, 5))
        .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
        .build());
  }

  static void cancel(Context context) {
    FirebaseJobDispatcher dispatcher =
        new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
    // Removal goes by tag alone, so it also works from a dispatcher instance other than the one
    // that scheduled the job.
    dispatcher.cancel("broadcast");
  }

}
