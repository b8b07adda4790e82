/*
 * Forwards SDK analytics callbacks to Firebase. Error messages go to the Crashlytics log, any
 * accompanying exception is recorded as a non-fatal report, and named events go to Firebase
 * Analytics with their bundles.
 */
package com.selrodor.lightshow;

import android.content.Context;
import android.os.Bundle;

import com.selrodor.live.analytics.AnalyticsReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnalyticsLogger extends AnalyticsReceiver {
  private final FirebaseAnalytics analytics;

  AnalyticsLogger(Context context) {
    this.analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
  }

  @Override
  protected void onError(String message, Throwable e) {
    FirebaseCrashlytics.getInstance().log(message);
    // A message with no throwable is only logged, not reported.
    if (e != null) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  @Override
  protected void onEvent(String eventName, Bundle eventBundle) {
    analytics.logEvent(eventName, eventBundle);
  }
}
