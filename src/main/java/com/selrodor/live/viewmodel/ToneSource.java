/*
 * Base class for a trigger source; it holds the callback for heard tones, is started and stopped
 * with its owner, and may react to CUEData updates.
 */
package com.selrodor.live.viewmodel;

import com.selrodor.live.model.CUEData;

public abstract class ToneSource {

  private final CueToneLiveData.TriggerCallback callback;

  public ToneSource(final CueToneLiveData.TriggerCallback callback) {
    this.callback = callback;
  }

  public final CueToneLiveData.TriggerCallback getCallback() { return this.callback; }

  public abstract String getSourceName();

  public abstract void start();

  public abstract void stop();

  public void onCueDataUpdated(CUEData cueData) {
  }
}
