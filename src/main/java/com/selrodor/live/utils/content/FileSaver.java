/*
 * Schedules one-off background jobs through Firebase JobDispatcher, which CUEShareService runs
 * once any network is available. scheduleUpload packs the upload details into a Bundle and hands
 * them to schedule, which builds the job and submits it to a dispatcher backed by Google Play.
 */
package com.selrodor.live.utils.content;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.selrodor.live.R;
import com.selrodor.live.repository.CUEShareService;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

/** Schedule background share jobs. */
public final class FileSaver {

    private FileSaver() {}

    public static final FileSaver INSTANCE = new FileSaver();

    /**
     * The job runs once, lasts only until the next reboot, may start anywhere from 0 to
     * deadlineSec seconds after scheduling, and retries on the default linear strategy. Because of
     * setReplaceCurrent, a new job with the same tag replaces a pending one.
     */
    @NonNull
    private Job buildJob(
            @NonNull final Context context,
            @NonNull final String tag,
            @NonNull final Bundle args,
            final int deadlineSec) {
        final FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));

        return dispatcher
                .newJobBuilder()
                .setService(CUEShareService.class)
                .setTag(tag)
                .setRecurring(false)
                .setReplaceCurrent(true)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.executionWindow(0, deadlineSec)) // execution window
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR) // default linear retry strategy
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(args)
                .build();
    }

    /**
     * Every extra is a string, including the numeric service id. The tag is the file URI string,
     * so scheduling the same file again replaces its pending job instead of queueing a second one;
     * the job must start within 30 seconds.
     */
    public static void scheduleUpload(
            @NonNull final Context context, final int serviceId, @NonNull final Uri file) {
        final Bundle arguments = new Bundle(1);
        arguments.putString("arg:serviceId", String.valueOf(serviceId));
        arguments.putString("arg:url", context.getString(R.string.cue_videoboard_url));
        arguments.putString("arg:data", file.getPath());
        arguments.putString("arg:mime", "jpg");

        INSTANCE.schedule(context, file.toString(), arguments, 30);
    }

    public void schedule(
            @NonNull final Context context,
            @NonNull final String tag,
            @NonNull final Bundle arguments,
            final int deadlineSec) {
        final FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));

        dispatcher.schedule(buildJob(context, tag, arguments, deadlineSec));
    }
}
