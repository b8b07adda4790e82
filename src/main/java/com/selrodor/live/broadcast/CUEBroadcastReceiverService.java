/*
 * Runs the BLE broadcast client while the scheduled background job is active. When the dispatcher
 * stops the job, it stops the client and releases any relay service.
 */
package com.selrodor.live.broadcast;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * A simple JobService that just instantiates a BroadcastSession object
 * and toggles it in response to onStartJob/onStopJob when scheduled via a
 * FirebaseJobDispatcher.
 */
public class CUEBroadcastReceiverService extends JobService {

  private BroadcastSession broadcastSession;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastSession = new BroadcastSession(getApplicationContext());
  }

  @Override
  public boolean onStartJob(JobParameters job) {
    broadcastSession.startClient();

    // Returning true tells the dispatcher the work continues after this method returns.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters job) {
    broadcastSession.stopClient();

    // Returning true asks the dispatcher to retry the job.
    return true;
  }

}
