/*
 * Owns one broadcast client and its optional relay service, and routes BLE triggers into a
 * BleTriggerProcessor sharing that service. Start and stop calls are forwarded to the client, and
 * stopping also releases the relay service.
 */
package com.selrodor.live.broadcast;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selrodor.cuetv.broadcast.receiver.CUEBroadcastClient;
import com.selrodor.cuetv.broadcast.service.CUEBroadcastService;

/**
 * The Broadcast Session wires a CUE Broadcast Client to the BLE trigger processor
 * and, when available, to a CUE Broadcast Service used for relaying.
 */
public class BroadcastSession {

  private final CUEBroadcastClient client;
  private final CUEBroadcastService service;

  BroadcastSession(@NonNull Context context) {
    // The parameter is reassigned so that only the application context reaches the service, client
    // and processor, which may outlive the caller.
    context = context.getApplicationContext();
    service = BroadcastServiceFactory.createBroadcastService(context);
    client = CUEBroadcastClient.INSTANCE.create(context,
            "00000001-0000-1000-8000-00805f9b34fb",
        new BleTriggerProcessor(context, service), null);

  }

  /**
   * Permissions needed for this broadcast handler to receive CUEs.
   *
   * @return the permissions required by the client
   */
  public String[] getRequiredPermissions() {
    return client.requiredPermissions();
  }

  public void startClient() {
    client.start();
  }

  public void stopClient() {
    client.stop();
    if(service!=null)
      service.release();

  }


}
