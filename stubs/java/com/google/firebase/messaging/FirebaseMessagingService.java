/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (see FirebaseMessaging in
 * this folder): a service that nothing binds to, with the two callbacks subclasses may override.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }
}
