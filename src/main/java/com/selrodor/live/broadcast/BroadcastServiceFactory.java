/*
 * Builds the BLE relay service only when the app's cue_relay_ble flag is on and the device
 * supports it. Otherwise it returns null, and every caller must check for that.
 */
package com.selrodor.live.broadcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.selrodor.cuetv.broadcast.service.CUEBroadcastService;
import com.selrodor.live.BoolRes;

class BroadcastServiceFactory {
  static CUEBroadcastService createBroadcastService(@NonNull Context context) {
    boolean enabled = context.getResources().getBoolean(BoolRes.cue_relay_ble);
    boolean supported = CUEBroadcastService.COMPANION.isSupported(context);
    if (enabled && supported) {
      return CUEBroadcastService.COMPANION.create(
          context.getApplicationContext(),
          // The process lifecycle owns the service: its ON_START runs init(), which makes the
          // advertiser once Bluetooth is on.
          "00000001-0000-1000-8000-00805f9b34fb", ProcessLifecycleOwner.get());
    } else {
      return null;
    }
  }
}
