/*
 * Submits game scores and user form data through ScoreRepository, each as a request
 * MutableLiveData switch-mapped onto a repository call, so observers of submitResult and
 * formResult follow the latest request. Both score paths go through submitScore, which attaches
 * this device's Android ID plus the service's id and modified date. It also copies four rank-query
 * timing values from CUEData into the submit config. startWorker and cancelPending pass straight
 * to the repository's worker.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.content.TriggerFilter;

import java.util.Random;

/**
 * ViewModel class that interacts with {@link ScoreRepository}
 * This class is responsible for submitting trivia/lightshow scores and user form data.
 */
public class ScoreViewModel extends AndroidViewModel {

    private final MutableLiveData<ScoreRepository.SubmitBundle> submitRequests;
    private final LiveData<ScoreRepository.Results> submitResult;
    private final MutableLiveData<ScoreRepository.FormData> formRequests;
    private final LiveData<Boolean> formResult;

    private final Random random;
    private final String deviceId;
    /**
     * Assigned after the switchMaps are built; their functions only read it when a request is
     * handled.
     */
    private ScoreRepository repository;

    public ScoreViewModel(Application application) {
        super(application);

        submitRequests = new MutableLiveData<>();
        submitResult = Transformations.switchMap(submitRequests, new Function<ScoreRepository.SubmitBundle, LiveData<ScoreRepository.Results>>() {
            @Override
            public LiveData<ScoreRepository.Results> apply(ScoreRepository.SubmitBundle input) {
                return repository.submitScore(input);
            }
        });
        formRequests = new MutableLiveData<>();
        formResult = Transformations.switchMap(formRequests, new Function<ScoreRepository.FormData, LiveData<Boolean>>() {
            @Override
            public LiveData<Boolean> apply(ScoreRepository.FormData input) {
                return repository.submitUserInfo(input);
            }
        });
        deviceId = TriggerFilter.getAndroidId(application);
        repository = new ScoreRepository(application);
        // Seeded with the current time and used only for light-show scores.
        random = new Random(System.currentTimeMillis());
    }

    private void submitScore(CUEData data, CUEService service, boolean isDemo, String gameType, int score, int winners) {
        final ScoreRepository.ScoreData scoreData = new ScoreRepository.ScoreData(
                service.getId(), deviceId, score, service.getModifiedDate());
        // The four timing values come straight from CUEData; this method does not change or check
        // them.
        final long rankDelay = data.getRankQueryDelayTime();
        final long rankRetryDelay = data.getRankQueryRetryInterval();
        final long maxDelay = data.getTriviaMaxDelayTime();
        final long rankTimeout = data.getRankerQueryTimeout();
        final ScoreRepository.SubmitConfig config = new ScoreRepository.SubmitConfig(
                isDemo, gameType, winners, rankDelay, rankRetryDelay, maxDelay, rankTimeout);
        // setValue needs the main thread; a new submission replaces the LiveData that submitResult
        // was following.
        submitRequests.setValue(new ScoreRepository.SubmitBundle(config, scoreData));
    }

    public LiveData<Boolean> getFormResult() {
        return formResult;
    }

    public LiveData<ScoreRepository.Results> getSubmitResult() {
        return submitResult;
    }

    public void startWorker() {
        repository.startWorker();
    }

    public void cancelPending() {
        repository.stopWorker();
    }

    public void submitForm(CUEService service, String name, String email, String phone) {
        // The form is tied to this device's ID and the service id, alongside the user-entered
        // fields.
        final ScoreRepository.FormData formData = new ScoreRepository.FormData(
                name, email, phone, deviceId, service.getId()
        );
        formRequests.setValue(formData);
    }

    public void submitLightShowScore(CUEData data, CUEService service, boolean isDemo, int winners) {
        // Light-show scores are random: nextInt(Integer.MAX_VALUE) yields 0 up to
        // Integer.MAX_VALUE - 1, never negative.
        submitScore(data, service, isDemo, "lightshow", random.nextInt(Integer.MAX_VALUE), winners);
    }

    /**
     * Trivia scores are sent exactly as given, together with the number of winners.
     */
    public void submitTriviaScore(CUEData data, CUEService service, boolean isDemo, int score, int winners) {
        // The game type "trivia" is the only value this method fixes itself.
        submitScore(data, service, isDemo, "trivia", score, winners);
    }
}
