// Stand-in for firebase-jobdispatcher's GooglePlayDriver (not served). Instead of handing jobs to
// Google Play services it runs them itself: a job is posted on the main looper for the start of its
// execution window, its JobService is created in this process and started; a job that finishes
// asking to be rescheduled runs again after its RetryStrategy back-off, a recurring job runs again
// after its window start. Jobs are kept per tag for the whole process, so any dispatcher instance
// can cancel them. Constraints and lifetime are recorded, not enforced.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class GooglePlayDriver implements Driver {
    private static final String TAG = "JobDispatcher";
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<String, Scheduled> JOBS = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public int schedule(Job job) {
        synchronized (JOBS) {
            final Scheduled current = JOBS.get(job.getTag());
            if (current != null) {
                if (!job.shouldReplaceCurrent()) {
                    return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
                }
                HANDLER.removeCallbacks(current.pending);
            }
            final Scheduled scheduled = new Scheduled(job);
            JOBS.put(job.getTag(), scheduled);
            post(scheduled, windowStartSeconds(job));
        }
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    @Override
    public int cancel(String tag) {
        final Scheduled scheduled;
        synchronized (JOBS) {
            scheduled = JOBS.remove(tag);
            if (scheduled == null) {
                return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
            }
            HANDLER.removeCallbacks(scheduled.pending);
        }
        final JobService running = scheduled.running;
        if (running != null) {
            scheduled.running = null;
            HANDLER.post(() -> {
                running.onStopJob(scheduled.job);
                running.onDestroy();
            });
        }
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    private static int windowStartSeconds(Job job) {
        final JobTrigger trigger = job.getTrigger();
        return trigger instanceof JobTrigger.ExecutionWindowTrigger
                ? ((JobTrigger.ExecutionWindowTrigger) trigger).getWindowStart() : 0;
    }

    private void post(Scheduled scheduled, int delaySeconds) {
        scheduled.pending = () -> run(scheduled);
        HANDLER.postDelayed(scheduled.pending, delaySeconds * 1000L);
    }

    private void run(Scheduled scheduled) {
        synchronized (JOBS) {
            if (JOBS.get(scheduled.job.getTag()) != scheduled) return;
        }
        final JobService service;
        try {
            service = scheduled.job.getServiceClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Can't create " + scheduled.job.getService(), e);
            cancel(scheduled.job.getTag());
            return;
        }
        service.attach(context, this);
        scheduled.running = service;
        service.onCreate();
        if (!service.onStartJob(scheduled.job) && finish(service, scheduled.job, false)) {
            service.onDestroy();
        }
    }

    void onJobFinished(JobService service, JobParameters job, boolean needsReschedule) {
        // jobFinished may come from any thread; the service is destroyed on the main thread.
        if (finish(service, job, needsReschedule)) {
            HANDLER.post(service::onDestroy);
        }
    }

    private boolean finish(JobService service, JobParameters job, boolean needsReschedule) {
        synchronized (JOBS) {
            final Scheduled scheduled = JOBS.get(job.getTag());
            if (scheduled == null || scheduled.running != service) return false;
            scheduled.running = null;
            if (needsReschedule) {
                scheduled.retries += 1;
                post(scheduled, scheduled.job.getRetryStrategy().backoffSeconds(scheduled.retries));
            } else if (scheduled.job.isRecurring()) {
                scheduled.retries = 0;
                post(scheduled, windowStartSeconds(scheduled.job));
            } else {
                JOBS.remove(job.getTag());
            }
            return true;
        }
    }

    private static final class Scheduled {
        final Job job;
        Runnable pending;
        JobService running;
        int retries;

        Scheduled(Job job) {
            this.job = job;
        }
    }
}
