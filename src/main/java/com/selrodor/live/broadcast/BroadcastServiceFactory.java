/*
 * Builds the BLE relay service only when the app's cue_relay_ble flag is on and the device
 * supports it. Otherwise it returns null, and every caller must check for that.
 */
package com.selrodor.live.broadcast;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selrodor.cuetv.broadcast.service.CUEBroadcastService;
import com.selrodor.live.BoolRes;

class BroadcastServiceFactory {
  static CUEBroadcastService createBroadcastService(@NonNull Context context) {
    boolean enabled = context.getResources().getBoolean(BoolRes.cue_relay_ble);
    boolean supported = CUEBroadcastService.Companion.isSupported(context);
    if (enabled && supported) {
      return CUEBroadcastService.Companion.create(
          context.getApplicationContext(),
          "00000001-0000-1000-8000-00805f9b34fb", null);
    } else {
      return null;
    }
  }
}
