/*
 * Passes tones heard in the app to in-process listeners through LocalBroadcastManager. sendTone
 * posts an intent carrying the tone. Subclass instances that have called register receive it in
 * onToneReceived. Nothing leaves the process.
 */
package com.selrodor.live.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is used to pass a tone that was heard to registered receivers.
 * It uses a Local Broadcast Manager to communicate.
 */
public abstract class ToneBroadcastReceiver extends BroadcastReceiver {

  private final static String TONE_RECEIVED_ACTION = "com.selrodor.live.broadcast.TONE_RECEIVED";
  private final static String EXTRA_TONE = "extra:tone";
  /**
   * Records whether register ran, so unregister acts at most once and never on a receiver that was
   * never registered.
   */
  private final AtomicBoolean registered = new AtomicBoolean(false);

  public static boolean sendTone(@NonNull final Context context, @NonNull final String tone) {
    Intent intent = new Intent(TONE_RECEIVED_ACTION);
    intent.putExtra(EXTRA_TONE, tone);
    // sendBroadcast returns false when no registered receiver matches the action, which lets a
    // caller fall back to another way of presenting the tone.
    return LocalBroadcastManager.getInstance(context)
        .sendBroadcast(intent);
  }

  public void register(@NonNull Context context) {
    IntentFilter filter = new IntentFilter(TONE_RECEIVED_ACTION);
    LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    registered.set(true);
  }

  public void unregister(@NonNull Context context) {
    if (registered.compareAndSet(true, false))
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
  }

  @Override public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (!action.equals(TONE_RECEIVED_ACTION)) return;

    String tone = intent.getStringExtra(EXTRA_TONE);
    // Null and empty tones stop here and never reach the subclass.
    if (TextUtils.isEmpty(tone)) return ;
    onToneReceived(tone);
  }

  protected abstract void onToneReceived(String tone);
}
