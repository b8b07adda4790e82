// Stand-in for firebase-jobdispatcher's JobService (not served): the Service a job runs in.
// GooglePlayDriver (the replacement) creates it in this process when the job is due, calls
// onStartJob on the main thread and is told through jobFinished when the work is done.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    private GooglePlayDriver driver;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * Tells the driver the job's work is done; needsReschedule asks for it to be run again after
     * the job's retry back-off.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (driver != null) {
            driver.onJobFinished(this, job, needsReschedule);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void attach(Context base, GooglePlayDriver driver) {
        attachBaseContext(base);
        this.driver = driver;
    }
}
