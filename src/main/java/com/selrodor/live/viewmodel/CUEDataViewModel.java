package com.selrodor.live.viewmodel;

import android.app.Application;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.repository.CUEResourceRepository;
import com.selrodor.live.repository.datasource.CUEDataRepository;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.content.parser.LightShowMapper;
import com.selrodor.live.utils.content.parser.TriviaGameMapper;

import java.util.Map;

/**
 * The CUEDataViewModel is the main view model class that is responsible for the loading of a {@link CUEData} object.
 * In a nutshell, this class is responsible for loading data and delivering it to any observer that needs part (or whole) of that data.
 */
@Keep
public final class CUEDataViewModel extends AndroidViewModel {

    private final String TAG = CUEDataViewModel.class.getSimpleName();
    private boolean DEBUG;

    private final CUEDataRepository dataRepository;
    private final CUEResourceRepository resourceRepository;

    private final LightShowMapper mLightShowsMapper;
    private final TriviaGameMapper mTriviaGameMapper;

    private final MutableLiveData<String> resourceRequest;
    /**
     * @see CUEResourceRepository
     */
    @Keep
    private final LiveData<CUEResourceRepository.CUEResource> prefetchResource;

    private final MediatorLiveData<CUEData> cueDataRequest;
    @Keep
    private final LiveData<CUEData> cueData;
    //==================== Content and Data ====================
    @Keep
    private final LiveData<Map<String, LightShow>> lightShows;
    @Keep
    private final LiveData<Map<String, TriviaGame>> triviaGames;

    public CUEDataViewModel(Application application) {
        super(application);
        dataRepository = new CUEDataRepository(application);
        resourceRepository = new CUEResourceRepository(application);
        mLightShowsMapper = new LightShowMapper();
        mTriviaGameMapper = new TriviaGameMapper();
        resourceRequest = new MutableLiveData<>();
        // Nothing is prefetched until a URL arrives; a null URL maps to a null source, so
        // observers get no prefetch result for it.
        prefetchResource = Transformations.switchMap(resourceRequest, url -> {
            if (url != null) {
                return resourceRepository.prefetch(url);
            }
            return null;
        });
        // Each loadData call adds its source (see loadData).
        this.cueDataRequest = new MediatorLiveData<>();
        MediatorLiveData<CUEData> mediator = new MediatorLiveData<>();
        // Null results are dropped, so cueData only ever holds real data and downstream mappers
        // never see null.
        mediator.addSource(cueDataRequest, newData -> {
            if (newData != null) {
                if (DEBUG) Log.i(TAG, "New CUEData read");
                mediator.postValue(newData);
                // Each new CUEData also triggers a prefetch of its demo track and of all its
                // resources; this only runs while cueData has an active observer.
                resourceRequest.postValue(newData.getDemoTrackUrl());
                resourceRepository.cacheResources(newData).observeForever(LiveDataUtils.createDumbObserver());
            }
        });
        this.cueData = mediator;
        // Both maps are recomputed from cueData on every new value, so they always match the
        // latest CUEData.
        this.lightShows = Transformations.map(cueData, input -> mLightShowsMapper.map(input));
        this.triviaGames = Transformations.map(cueData, input -> mTriviaGameMapper.map(input));
    }

    public final LiveData<CUEData> getCueData() {
        return cueData;
    }

    public final LiveData<CUEResourceRepository.CUEResource> getPrefetchResource() {
        return prefetchResource;
    }

    public final LiveData<Map<String, LightShow>> getLightShows() {
        return lightShows;
    }

    public final LiveData<Map<String, TriviaGame>> getTriviaGames() {
        return triviaGames;
    }

    /**
     * @param shouldRefresh true to fetch fresh data, false to read the existing data
     */
    @Keep
    public final void loadData(boolean shouldRefresh) {
        // true goes to the network fetch, false reads the stored data. Each load keeps its source,
        // so a refresh asked for before the data is observed doesn't drop the cached load. Called
        // on the main thread.
        final LiveData<CUEData> source = shouldRefresh ? dataRepository.fetch() : dataRepository.get();
        cueDataRequest.addSource(source, cueDataRequest::setValue);
    }

    /**
     * @param url address of the resource to prefetch
     */
    @Keep
    public final void prefetchResource(String url) {
        // Posting the same URL again still starts a new prefetch, because the switch reruns on
        // every emitted value.
        resourceRequest.setValue(url);
    }
}
