/*
 * A Boolean LiveData type with no logic of its own, plus a static Notifier that sends the
 * new-CUE-data action as a LocalBroadcastManager broadcast inside this app's process.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class NewCueDataLiveData extends LiveData<Boolean> {

    public static final Notifier Companion = new Notifier();

    public static final class Notifier {

        private Notifier() {
        }

        public final void sendNewCueDataBroadcast(Context context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA"));
        }
    }

}
