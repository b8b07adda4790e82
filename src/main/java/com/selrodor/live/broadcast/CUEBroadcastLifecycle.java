/*
 * Ties background CUE reception to the whole app process rather than to one screen. After start, a
 * process ON_START runs the broadcast client in the foreground and cancels the background job. A
 * process ON_STOP stops that client and hands reception over to a recurring scheduled job. One
 * BroadcastSession, built from the application context, serves both the permission list and the
 * foreground client.
 */
package com.selrodor.live.broadcast;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * The CUE Broadcast Lifecycle controls the receiving of tokens in the background.
 *
 * It returns a list of permissions that must be requested. Once {@link #start()} is called it
 * follows the process lifecycle: the client is stopped and a broadcast job is scheduled when the
 * app goes to the background, and the client is started and the job cancelled when the app comes
 * back.
 */
public class CUEBroadcastLifecycle implements LifecycleObserver {

  private final Context appContext;
  private final BroadcastSession broadcastSession;

  public CUEBroadcastLifecycle(@NonNull Context context) {
    // Only the application context is kept, because this observer lives as long as the process
    // lifecycle and must not hold an Activity.
    appContext = context.getApplicationContext();
    broadcastSession = new BroadcastSession(appContext);
  }

  /**
   * Called so permissions can be requested from the user
   * @return a list of permissions that need request to user
   */
  public String[] getRequiredPermissions() {
    return broadcastSession.getRequiredPermissions();
  }

  /**
   * Stops the client and schedules the background broadcast job when the app goes to the background
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  @Keep
  public void onBackground() {
    broadcastSession.stopClient();
    BroadcastJobScheduler.schedule(appContext);
  }

  /**
   * Called when app is in foreground, starts the client and cancels the background job
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  @Keep
  public void onForeground() {
    broadcastSession.startClient();
    BroadcastJobScheduler.cancel(appContext);
  }

  /**
   * Starts observing the process lifecycle
   */
  public void start() {
    // Until this is called neither annotated method runs, so no background job is ever scheduled
    // or cancelled.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

}
