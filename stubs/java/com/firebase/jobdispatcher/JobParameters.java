// Stand-in for firebase-jobdispatcher's JobParameters (not served): what a JobService is told
// about the job it runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getService();

    String getTag();

    Bundle getExtras();

    JobTrigger getTrigger();

    int getLifetime();

    boolean isRecurring();

    int[] getConstraints();

    RetryStrategy getRetryStrategy();

    boolean shouldReplaceCurrent();
}
