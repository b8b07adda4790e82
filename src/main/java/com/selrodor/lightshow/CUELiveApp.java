/*
 * Runs app-wide setup once when the process starts. It starts the theme fetch, routes SDK
 * analytics to Firebase, registers the FCM token provider, creates notification channels, and
 * schedules background data updates using the API key and update window from string resources.
 */
package com.selrodor.lightshow;

import com.selrodor.live.CUEController;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.messaging.TokenProviderRegistry;
import com.selrodor.live.notifications.NotificationHelper;
import com.selrodor.live.repository.CUEDataUpdateService;
import com.selrodor.oklahomastate.R;

public class CUELiveApp extends androidx.multidex.MultiDexApplication {
  @Override
  public void onCreate() {
    super.onCreate();

    // With no API key, fetchCueTheme only initializes the SDK and returns without fetching
    // anything.
    CUEController.fetchCueTheme(this);

    Analytics.registerReceiver(this, new AnalyticsLogger(this));

    //Register the FCM token provider with CUE
    TokenProviderRegistry.Companion.register(new FcmTokenProvider());

    //Create notification channels
    NotificationHelper.createChannels(this);

    //Enable automatic data updates
    CUEDataUpdateService.Companion.scheduleUpdates(
        this,
        this.getString(R.string.cue_client_api_key),
        this.getString(R.string.cue_auto_update_start_time),
        this.getString(R.string.cue_auto_update_end_time));
  }
}
