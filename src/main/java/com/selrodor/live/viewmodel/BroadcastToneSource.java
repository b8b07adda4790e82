/*
 * Tone source backed by a local tone broadcast receiver: start registers a BroadcastToneListener
 * and stop unregisters it, and each tone it hears reaches the callback with this source attached.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;

import com.selrodor.live.broadcast.ToneBroadcastReceiver;

public final class BroadcastToneSource extends ToneSource {

    private final Context appContext;
    private final ToneBroadcastReceiver broadcastReceiver;

    public BroadcastToneSource(Context context, CueToneLiveData.TriggerCallback callback) {
        super(callback);
        // register and unregister both use this application context, so start and stop act on the
        // same context.
        this.appContext = context.getApplicationContext();
        this.broadcastReceiver = new BroadcastToneListener(context, callback, this);
    }

    @Override
    public void start() {
        broadcastReceiver.register(appContext);
    }

    @Override
    public void stop() {
        broadcastReceiver.unregister(appContext);
    }

    @Override
    public String getSourceName() {
        return "CUEBroadcastToneSource";
    }

}
