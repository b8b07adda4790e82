/*
 * Exposes the tone trigger stream for the UI. A CueToneLiveData built here receives the CUEData
 * stream bound by the factory, and the process methods hand tones and light-show triggers straight
 * to it.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.Keep;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

public class CUEToneViewModel extends AndroidViewModel {
    private final CueToneLiveData toneSource;

    /**
     * Package-private, so instances come from CUEViewModelFactory, which also calls bindCueData.
     */
    CUEToneViewModel(Application application) {
        super(application);

        toneSource = new CueToneLiveData(application);
    }

    void bindCueData(LiveData<CUEData> stream) {
        toneSource.attachSource(stream);
    }

    @Keep
    public LiveData<CUETone> getTrigger() {
        return toneSource;
    }

    @Keep
    public void processTone(String toneUUID) {
        toneSource.processTone(toneUUID);
    }

    @Keep
    public void processToneFromLightShow(int toneMode) {
        toneSource.processToneFromLightShow(toneMode);
    }

    @Keep
    public void processTriggerFromLightShow(String triggerString) {
        toneSource.processLightShowTrigger(triggerString);
    }


}
