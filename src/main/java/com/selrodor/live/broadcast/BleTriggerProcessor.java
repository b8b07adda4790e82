/*
 * Handles each CUE trigger heard over BLE. When the relay flag in the CUE data allows it, the
 * trigger is re-broadcast as a token. Then, for each notification container matching the trigger,
 * the tone goes to an in-app receiver or a notification is posted. CUE data arrives
 * asynchronously, and a trigger heard before it lands is parked and replayed.
 */
package com.selrodor.live.broadcast;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.selrodor.cuetv.broadcast.receiver.CUEBroadcastClient;
import com.selrodor.cuetv.broadcast.service.CUEBroadcastService;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.upn.CUEUpn;
import com.selrodor.live.model.upn.CUEUpnContainer;
import com.selrodor.live.notifications.NotificationHelper;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.repository.datasource.CUEDataRepository;
import com.selrodor.live.repository.datasource.CueDataParser;
import com.selrodor.live.repository.datasource.LocalDataSource;
import com.selrodor.live.repository.datasource.NetworkDataSource;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.content.TriggerFilter;
import com.selrodor.token.CueTokenFactory;

import java.util.List;

/**
 * A CUE Trigger Processor for BT Low Energy devices that optionally relays
 * heard CUEs over BLE and shows the notifications configured for a trigger.
 */
public final class BleTriggerProcessor implements CUEBroadcastClient.OnCueTriggerListener {

  private final Context context;
  private final CUEBroadcastService service;
  private final Observer<CUEData> cueDataObserver = this::applyCueData;
  /**
   * Holds only the most recent trigger heard before CUE data existed; a newer one overwrites an
   * older one.
   */
  private String pendingTrigger;

  /**
   * A null emission keeps the last known data. Any parked trigger is replayed either way; if data
   * is still missing, it is simply parked again.
   */
  private void applyCueData(CUEData cueData) {
    if (cueData != null) {
      this.cueData = cueData;
    }

    if (pendingTrigger != null) {
      onCueTriggerHeard(pendingTrigger);
    }

  }

  private CUEData cueData;

  /**
   * @param service If not null will use this CUE Broadcast Service to relay received CUE messages.
   */
  public BleTriggerProcessor(@NonNull Context context, CUEBroadcastService service) {
    this.context = context;
    this.service = service;

    AppExecutors.init();
    ApiKeyStore.instance.init(context);
    CUEDataRepository repository = new CUEDataRepository(context,
            new LocalDataSource(context),
            new NetworkDataSource(context),
            new CueDataParser(context));
    // observeForever is not bound to a lifecycle, so data keeps arriving while the processor runs
    // from a job or receiver with no UI.
    repository.getDefault().observeForever(cueDataObserver);
  }

  private void showNotification(String title, String text, String trigger) {
    Intent intent = new Intent(context, CUEActivity.class);
    // The activity starts from outside any task, so NEW_TASK is required; CLEAR_TASK removes
    // whatever the task already held.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    if(trigger!=null)
      intent.putExtra("arg:trigger", trigger);
    NotificationHelper.show(context, title, text, intent);
  }

  @Override
  public void onCueTriggerHeard(@NonNull String trigger) {
    Log.i("CUEBleTriggerProcessor", "BLE Trigger heard: " + trigger);

    // Without data the trigger cannot be matched, so it waits here until applyCueData calls back
    // in.
    if(cueData==null) {
      pendingTrigger = trigger;
      return;
    } else {
      pendingTrigger = null;
    }

    boolean enabled = cueData.isBleRelayEnabled();

    // Here we re-broadcast whatever CUE we heard to allow our BLE to
    // expose what we heard.
    if (service != null && enabled) {
        byte[] tokenData = CueTokenFactory.from(trigger);
        service.broadcast(tokenData);
    }

    // Show the notifications configured for this trigger
     List<CUEUpnContainer> notifications = cueData.getServices().getUpns();
    if (notifications == null)
      return;

    for (CUEUpnContainer container: notifications) {
      if (TriggerFilter.findTrigger(container, trigger) != null) {
        CUEUpn notification = container.getUpn();
        // A matching container whose UPN has BLE disabled is skipped, and later containers are
        // still checked.
        if (!notification.isBleEnabled()) continue;
        // sendTone is true when some registered ToneBroadcastReceiver took the tone, and then no
        // notification is posted. The trigger extra is attached only when tapping should show the
        // UPN.
        if(!ToneBroadcastReceiver.sendTone(context, trigger))
          showNotification(notification.getBleTitle(),
                notification.getBleBody(),
                notification.getBleShowUpnOnTap()?trigger:null);
      }
    }

  }
}
