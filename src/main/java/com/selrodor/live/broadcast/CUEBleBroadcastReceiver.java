/*
 * Connects BLE scan results to CUE trigger handling. Each received broadcast builds a fresh trigger
 * listener on the process's one relay service, then lets the scanner base class handle the intent.
 * Devices it finds are passed on to that listener.
 */
package com.selrodor.live.broadcast;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.Intent;

import com.selrodor.cuetv.broadcast.receiver.ble.CUEBleTriggerListener;
import com.selrodor.cuetv.broadcast.receiver.ble.scanner.CUEBleScannerReceiver;
import com.selrodor.cuetv.broadcast.service.CUEBroadcastService;

public class CUEBleBroadcastReceiver extends CUEBleScannerReceiver {

  /**
   * Null until the first onReceive, so devices reported before then are dropped by the null check
   * in onDeviceFound.
   */
  private CUEBleTriggerListener cueTriggerListener;
  /**
   * Built by the first broadcast that can relay and kept for the process, since the process
   * lifecycle holds on to every relay service made.
   */
  private static CUEBroadcastService service;

  @Override
  public void onDeviceFound(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
    if (cueTriggerListener != null) {
      cueTriggerListener.onDeviceFound(device, rssi, scanRecord);
    }

  }

  @Override public void onReceive(Context context, Intent intent) {
    // The manifest receiver stands in only when no scanner receiver of the running app takes the
    // results.
    if (isAnyRegistered(context)) return;

    if (service == null) service = BroadcastServiceFactory.createBroadcastService(context);

    cueTriggerListener = new CUEBleTriggerListener("00000001-0000-1000-8000-00805f9b34fb",
        new BleTriggerProcessor(context, service));

    // The listener is assigned before super.onReceive runs, so any onDeviceFound reached from it
    // already has a listener.
    super.onReceive(context, intent);

  }

}
