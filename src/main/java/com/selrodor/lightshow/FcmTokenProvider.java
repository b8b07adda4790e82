/*
 * Supplies the Firebase Cloud Messaging token to the SDK as LiveData. Each call starts an
 * asynchronous token request and returns a fresh SingleLiveEvent, which receives the token once
 * the request completes successfully.
 */
package com.selrodor.lightshow;

import android.util.Log;

import androidx.lifecycle.LiveData;

import com.selrodor.live.messaging.TokenProvider;
import com.selrodor.live.viewmodel.events.SingleLiveEvent;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FcmTokenProvider implements TokenProvider {
  public static final Companion companion = new Companion();

  @Override
  public LiveData<String> getFcmToken() {
    SingleLiveEvent<String> result = new SingleLiveEvent<>();
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenResult(result, task));
    return result;
  }

  private static final void onTokenResult(SingleLiveEvent<String> result, Task<String> task) {
    // On failure the returned LiveData never gets a value, so observers simply hear nothing.
    if (!task.isSuccessful()) {
      return;
    }
    String token = task.getResult();
    Log.i("CUEFirebaseMessaging", "FCM token: " + token);
    result.setValue(token);
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
