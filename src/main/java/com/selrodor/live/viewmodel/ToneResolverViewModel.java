/*
 * Resolves a demo trigger string for a CUEData. submitTone wraps the data and demo type in a
 * request, and the switchMap hands it to DemoTriggerRepository, so result follows the lookup for
 * the most recent request.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.DemoTriggerRepository;

/**
 * ViewModel class that resolves triggers of a {@link CUEData} through {@link DemoTriggerRepository}.
 */
public class ToneResolverViewModel extends AndroidViewModel {

    private final MutableLiveData<DemoTriggerRepository.DemoRequest> requests;
    private final LiveData<String> result;
    /**
     * Set after the switchMap is built; loadDemoTrigger is only called once a request arrives,
     * when this is already assigned.
     */
    private DemoTriggerRepository repository;

    public ToneResolverViewModel(Application application) {
        super(application);

        requests = new MutableLiveData<>();
        // Results arrive only while result has an active observer; an earlier lookup still running
        // is no longer followed once a newer request replaces it.
        result = Transformations.switchMap(requests, new Function<DemoTriggerRepository.DemoRequest, LiveData<String>>() {
            @Override
            public LiveData<String> apply(DemoTriggerRepository.DemoRequest input) {
                return repository.loadDemoTrigger(input);
            }
        });
        repository = new DemoTriggerRepository(application);
    }

    public LiveData<String> getResult() {
        return result;
    }

    public void submitTone(CUEData data, int demoType) {
        final DemoTriggerRepository.DemoRequest input = new DemoTriggerRepository.DemoRequest(data, demoType);
        // Set at once, so each submission starts its own lookup.
        requests.setValue(input);
    }
}
