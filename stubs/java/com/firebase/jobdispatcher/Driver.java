// Stand-in for firebase-jobdispatcher's Driver (com.firebase:firebase-jobdispatcher, not served):
// the back end that FirebaseJobDispatcher hands its jobs to.
package com.firebase.jobdispatcher;

public interface Driver {
    int schedule(Job job);

    int cancel(String tag);
}
