package com.selrodor.live;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.repository.datasource.CUEDataRepository;
import com.selrodor.live.repository.datasource.CueDataParser;
import com.selrodor.live.repository.datasource.LocalDataSource;
import com.selrodor.live.repository.datasource.NetworkDataSource;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.content.CUEResourcesUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class CUEController implements LifecycleObserver {

    private static final String TAG = "CUEController";
    private static final boolean DEBUG = false;

    private static final String[] CAPTURE_PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA,
    };

    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface Mode {}
    @Keep
    public static final int MODE_DEFAULT = 0;
    @Keep
    public static final int MODE_DEMO = 1;

    /**
     * This flag is static, so the server refresh after the first data change happens at most once
     * per process across all controllers. fetchCueTheme also sets it.
     */
    private static boolean isCueDataRefreshed = false;

    /**
     * Refreshes the data once and resumes listening when the data changes
     */
    private final Observer<CUEData> mCueDataObserver;

    private final Observer<CUETone> mTriggerObserver;

    private final CUEPermissionController mPermissionController;

    private CUEDataViewModel mViewModel;

    private boolean isListeningRequested = false;
    private boolean isListeningStarted = false;
    private int mMode = MODE_DEFAULT;

    //CUEController context (the application context)
    private final Context mContext;
    private final ViewModelStoreOwner mViewModelStoreOwner;
    private final LifecycleOwner mLifecycleOwner;

    /** Convenience constructor for when the client's owner also hosts the controller's lifecycle w/o specifying the API key explicitly. */
    @Keep
    public CUEController(FragmentActivity activity, CUEPermissionController permissionController) {
        this(activity, permissionController, (String) null);
    }

    /** Convenience constructor for when the client's owner also hosts the controller's lifecycle. */
    @Keep
    public CUEController(FragmentActivity activity, CUEPermissionController permissionController, String apiKey) {
        this(activity.getApplicationContext(), activity, activity, permissionController, apiKey);
    }

    @Keep
    public CUEController(Context context, ViewModelStoreOwner viewModelStoreOwner, LifecycleOwner lifecycleOwner, CUEPermissionController permissionController, String apiKey) {

        // The application context is kept instead of the passed one, so the controller does not
        // retain an Activity.
        Context appContext = context.getApplicationContext();
        CUEInitializer.init(context, apiKey);

        this.mContext = appContext;
        this.mViewModelStoreOwner = viewModelStoreOwner;
        this.mLifecycleOwner = lifecycleOwner;
        this.mCueDataObserver = data -> onCueDataChanged(data);
        this.mTriggerObserver = LiveDataUtils.createDumbObserver();

        this.mPermissionController = permissionController;

        //Lifecycle callbacks will come to this controller via this lifecycle observation
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    /** Fetch the CUE theme for the specified client app. This will call only the theme refresh part of the SDK's initialization. */
    public static void fetchCueTheme(Context context) {
        fetchCueTheme(context, (String)null);
    }

    /** Fetch the CUE theme for the specified client app. This will call only the theme refresh part of the SDK's initialization. */
    public static void fetchCueTheme(Context context, String apiKey) {
        fetchCueTheme(context, apiKey, null);
    }

    /** Fetch the CUE theme for the specified client app. This will call only the theme refresh part of the SDK's initialization. */
    public static void fetchCueTheme(Context context, String apiKey, ThemeListener listener) {
        CUEInitializer.init(context, apiKey);
        if(apiKey == null) {
            return;
        }
        final LiveData<CUEData> liveData = new CUEDataRepository(context, new LocalDataSource(context), new NetworkDataSource(context), new CueDataParser(context)).fetch(apiKey);
        // Set before observing, so a controller created later skips its own first forced refresh.
        isCueDataRefreshed = true; //prevent onCueDataChanged from fetching data again
        // observeForever is not tied to a lifecycle. The observer removes itself after the first
        // non-null value, and stays registered if no data ever arrives.
        liveData.observeForever(new Observer<CUEData>() {
            @Override
            public void onChanged(CUEData cueData) {
                if (cueData == null) {
                    return;
                }

                liveData.removeObserver(this); //cleanup
                String clientImageUrl = cueData.getClientImageUrl();
                if (!TextUtils.isEmpty(clientImageUrl)) {
                    CUEResourcesUtils.prefetch(context, clientImageUrl);
                }
                if (listener != null) {
                    listener.onThemeFetched(apiKey);
                }
            }
        });
    }

    public interface ThemeListener {
        void onThemeFetched(String apiKey);
    }

    private void onCueDataChanged(CUEData cueData) {
        if (!isCueDataRefreshed) {
            isCueDataRefreshed = true;
            // mViewModel is assigned in onCreated, which runs before the data observer is
            // registered, so it is not null here.
            mViewModel.loadData(true);  // refresh data from server
        }

        // Each data change restarts the engine while listening is requested and not stopped since.
        if (isListening()) {
            startListening();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreated() {
        this.mViewModel = new ViewModelProvider(mViewModelStoreOwner).get(CUEDataViewModel.class);
        LiveDataUtils.reObserve(this.mViewModel.getCueData(), mLifecycleOwner, this.mCueDataObserver);
        LiveDataUtils.reObserve(new ViewModelProvider(mViewModelStoreOwner, new CUEViewModelFactory(mViewModel)).get(CUEToneViewModel.class).getTrigger(), mLifecycleOwner, mTriggerObserver);
        this.mViewModel.loadData(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Releases the shared engine singleton, which affects any other user of CUEEngine in the
        // process.
        CUEEngine.getInstance().release();
        mLifecycleOwner.getLifecycle().removeObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        startListening();
        // Each start forces a server refresh, in addition to the cached load done in onCreated.
        this.mViewModel.loadData(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        stopListening();
    }

    /**
     * Changes the operation mode of the API.
     */
    public void setMode(@Mode int mode) {
        if (mMode == mode) return; // no change, nothing to do

        mMode = mode;

        // The engine is restarted after the mode change only if listening was requested and not
        // stopped since.
        final boolean isEngineStarted = isListening();
        stopListening();
        setupEngine(mContext);
        if (isEngineStarted) {
            startListening();
        }
    }

    private boolean checkPermissions() {
        return (mContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Starts the cue engine.
     *
     * @return true if listening has been successfully started, false otherwise
     */
    @Keep
    public synchronized boolean startListening() {

        // Returns before setting the request flag, so a denied permission does not mark listening
        // as requested.
        if (!checkPermissions()) {
            return false;
        }

        isListeningRequested = true;

        //Set up the engine if it isn't ready
        if (!CUEEngine.getInstance().isReady()) {
            // A failed setup returns false, but isListeningRequested is already true, so
            // isListening still reports true.
            if(!setupEngine(mContext)) {
                return false;
            }
        }

        CUEEngine.getInstance().startListening();
        isListeningStarted = true;
        return true;
    }

    /**
     * Stops the cue engine and drops the start request, so a data or mode change does not restart
     * it. If listening is not in progress only the request is dropped.
     */
    @Keep
    public synchronized void stopListening() {
        isListeningRequested = false;
        if (!isListeningStarted) {
            return;
        }

        CUEEngine.getInstance().stopListening();

        isListeningStarted = false;
    }

    public boolean isListening() {
        // True from a start request (even one whose engine setup failed) until stopListening.
        return isListeningRequested || isListeningStarted;
    }

    private synchronized boolean setupEngine(Context context) {
        if( !checkPermissions()) {
            Log.e(TAG, "CUE Engine Setup Failure: RECORD_AUDIO Permission Not Granted");
            // The permission request is made only when the microphone screen is enabled; otherwise
            // setup just fails.
            if (mContext.getResources().getBoolean(BoolRes.cue_show_microphone_screen)) {
                mPermissionController.requestPermissions(CAPTURE_PERMISSIONS);
            }
            return false;
        }

        CUEEngine engine = CUEEngine.getInstance();

        //Stop the engine before setting it up again
        engine.stopListening();

        // The key depends on mMode, so setMode must call setup again for a mode change to take
        // effect.
        engine.setupWithAPIKey(context, getApiKey(context));

        if (!engine.isReady()) {
            Log.e(TAG, "CUE Engine Setup Failure");
            return false;
        }
        return true;
    }

    private String getApiKey(Context context) {
        if(mMode == MODE_DEFAULT) {
            return ApiKeyStore.instance.getApiKey();
        } else {
            // In demo mode, the key from loaded data is preferred, with a fallback to the resource
            // key when the data is missing or its demo key is empty.
            CUEData cueData = mViewModel.getCueData().getValue();
            if(cueData == null || TextUtils.isEmpty(cueData.getDemoApiKey())) {
                return mContext.getString(StringRes.cue_demo_api_key);
            } else {
                return cueData.getDemoApiKey();
            }
        }
    }
}
