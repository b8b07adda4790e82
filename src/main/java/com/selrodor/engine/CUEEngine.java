/*
 * A process-wide singleton bridges Android audio and lifecycle to a native engine loaded from the
 * CUEEngine library. Setup picks a recorder factory by type, creates the recorder, checks its
 * permissions and then runs native setup. Recorded audio flows from the recorder through
 * OnAudioDataReceivedListener into feedJNI. Native code calls receiverCallbackJNI to hand payloads
 * to the application's callback. For sending, a CUETransmittingController pulls samples from
 * native getSoundBuf and plays them, so setTransmittingEnabled(true) must come before any queue
 * call. setupLock guards the recorder and listening flag across setup, start, stop, release and
 * isReady.
 */
package com.selrodor.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.selrodor.engine.audio.AudioDataReceivedListener;
import com.selrodor.engine.audio.MicAudioRecorderFactory;
import com.selrodor.engine.audio.Recorder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
@SuppressWarnings("unused") // This is Public API
public class CUEEngine implements LifecycleObserver {

    private static final String LOG_TAG = "CUEEngine";

    static {
        // Runs when the class is first initialized; every native method below depends on this
        // library being loaded.
        System.loadLibrary("CUEEngine");
    }

    /**
     * Success is 0 and the listed errors are negative; setup can also pass through other nonzero
     * codes returned by native setup.
     */
    @Keep
    public static final int SUCCESS = 0;
    @Keep
    public static final int ERROR_ENGINE_INIT_FAILED = -1;
    @Keep
    public static final int ERROR_PERMISSION_NOT_GRANTED = -2;
    @Keep
    public static final int ERROR_RECORDER_INIT_FAILED = -3;
    @Keep
    public static final int ERROR_UNKNOWN_RECORDER_TYPE = -4;

    /**
     * Created lazily by the first getInstance call and then reused.
     */
    private static CUEEngine sInstance = null;

    /**
     * Restricts setup results to the listed codes for lint checks; source retention means nothing
     * of it exists at runtime.
     */
    @Keep
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SUCCESS, ERROR_ENGINE_INIT_FAILED, ERROR_UNKNOWN_RECORDER_TYPE, ERROR_PERMISSION_NOT_GRANTED, ERROR_RECORDER_INIT_FAILED})
    public @interface SetupResult {
    }

    private final Object setupLock = new Object();

    private Recorder recorder = null;
    private final OnAudioDataReceivedListener audioDataReceivedListener = new OnAudioDataReceivedListener();
    /**
     * Keyed by each factory's type string; registering a factory whose type already exists
     * replaces the previous one.
     */
    private final Map<String, Recorder.Factory> recorderFactories = new ConcurrentHashMap<>();
    /**
     * The microphone factory's type, used by the setup overloads that take no recorder type.
     */
    private final String defaultRecorderType;
    private final CUETransmittingController transmitingController;
    private UserData userData = null;

    private boolean isListening = false;
    private CUEReceiverCallbackInterface receiverCallback = null;

    @Keep
    public static CUEEngine getInstance() {
        if (sInstance == null) {
            sInstance = new CUEEngine();
        }
        return sInstance;
    }

    private CUEEngine() {
        MicAudioRecorderFactory recorderFactory = new MicAudioRecorderFactory();
        defaultRecorderType = recorderFactory.getType();
        recorderFactories.put(recorderFactory.getType(), recorderFactory);

        // The controller's transmit thread pulls each block of samples from native getSoundBuf.
        transmitingController = new CUETransmittingController() {
            @Override
            short[] readSoundBuffer(int numOfSamples, int samplingRate) {
                return getSoundBuf(numOfSamples, samplingRate);
            }
        };

        Log.i(LOG_TAG, "Build.BRAND:            " + Build.BRAND);
        Log.i(LOG_TAG, "Build.MANUFACTURER:     " + Build.MANUFACTURER);
        Log.i(LOG_TAG, "Build.MODEL:            " + Build.MODEL);
        Log.i(LOG_TAG, "Build.DEVICE:           " + Build.DEVICE);
        Log.i(LOG_TAG, "Build.PRODUCT:          " + Build.PRODUCT);
        Log.i(LOG_TAG, "Build.CPU_ABI:          " + Build.CPU_ABI);
        Log.i(LOG_TAG, "Build.CPU_ABI2:         " + Build.CPU_ABI2);
        Log.i(LOG_TAG, "Build.VERSION.SDK_INT:  " + Build.VERSION.SDK_INT);
        Log.i(LOG_TAG, "Build.VERSION.RELEASE:  " + Build.VERSION.RELEASE);
        Log.i(LOG_TAG, "Build.TYPE:             " + Build.TYPE);
    }

    /**
     * Fires only while this engine observes the process lifecycle, which startListening enables
     * and stopListening or release disable; each return to the foreground calls native refresh.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    @Keep
    public void onForeground() {
        Log.d(LOG_TAG, "onForeground");
        refresh();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    @Keep
    public void onBackground() {
        Log.d(LOG_TAG, "onBackground");
    }

    private native void refresh();

    @Keep
    public int setupWithAPIKey(@NonNull Context context
            , @Nullable String apiKey) {
        // Uses an empty config and the default microphone recorder type.
        return setupWithAPIKeyAndConfig(context, apiKey, "", defaultRecorderType);
    }

    @Keep
    public int setupWithAPIKey(@NonNull Context context
            , @Nullable String apiKey
            , @NonNull String recorderType) {
        return setupWithAPIKeyAndConfig(context, apiKey, "", recorderType);
    }

    @Keep
    public int setupWithAPIKeyAndConfig(@NonNull Context context
            , @Nullable String apiKey
            , @Nullable String config) {
        return setupWithAPIKeyAndConfig(context, apiKey, config, defaultRecorderType);
    }

    @Keep
    @SetupResult
    public int setupWithAPIKeyAndConfig(@NonNull Context context
            , @Nullable String apiKey
            , @Nullable String config
            , @NonNull String recorderType) {
        // An unknown type returns before any state is touched, so an existing recorder stays in
        // place.
        Recorder.Factory factory = recorderFactories.get(recorderType);
        if (factory == null) {
            return ERROR_UNKNOWN_RECORDER_TYPE;
        }
        // UserData is initialized on every setup, but the userData object is created once and then
        // kept.
        UserData.init(context);
        if (userData == null) {
            userData = new UserData();
        }


        synchronized (setupLock) {
            // Any earlier recorder is released first, so a repeated setup never leaves two
            // recorders and stops listening until startListening is called again.
            if (recorder != null) {
                recorder.release();
                recorder = null;
                isListening = false;
            }
            // A null result leaves recorder null, so isReady reports false.
            recorder = factory.newInstance(context, audioDataReceivedListener);
            if (recorder == null) {
                return ERROR_RECORDER_INIT_FAILED;
            }

            String[] perm = recorder.requiredPermissions();
            // The first permission that is not granted releases the new recorder and ends setup
            // with ERROR_PERMISSION_NOT_GRANTED.
            for (String p : perm) {
                if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(LOG_TAG, "You don't have permission. Please handle a " + p + " permission in your application");
                    recorder.release();
                    recorder = null;
                    return ERROR_PERMISSION_NOT_GRANTED;
                }
            }

            // Native setup runs only after every permission check passes. A nonzero result is
            // returned as is, but the recorder stays set, so isReady still reports true.
            int result = setupJNI(apiKey, config);

            if (result != SUCCESS) {
                return result;
            }
        }
        return SUCCESS;
    }

    /**
     * Forwards each recorded chunk to the native engine, widening the int sample rate to double.
     */
    private class OnAudioDataReceivedListener implements AudioDataReceivedListener {
        @Override
        public void onAudioDataReceived(float[] audioData, int count, int sampleRate) {
            feedJNI(audioData, count, sampleRate);
        }
    }


    @Keep
    public void startListening() {
        synchronized (setupLock) {
            // The observer is added even when there is no recorder, but recording and the
            // listening flag change only when setup produced one.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            if (recorder != null) {
                recorder.startRecording();
                isListening = true;
            }
        }
    }

    @Keep
    public void stopListening() {
        synchronized (setupLock) {
            // Removing the observer stops the foreground refresh calls; the recorder is kept for a
            // later startListening.
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            if (recorder != null) {
                recorder.stopRecording();
                isListening = false;
            }
        }
    }


    /**
     * Only set to true by startListening with a recorder present, and reset by stopListening,
     * release or a new setup.
     */
    @Keep
    public boolean isListening() {
        return isListening;
    }


    /**
     * True once setup has created a recorder whose permissions are granted, until release.
     */
    @Keep
    public boolean isReady() {
        synchronized (setupLock) {
            return recorder != null;
        }
    }

    public native void refreshPayloads(CUERefreshPayloadsCompletionHandlerInterface cb);


    public native void setDefaultGeneration(int gen);

    private native int setupJNI(@Nullable String apiKey
            , @Nullable String config);

    private native int feedJNI(float[] audioData, int count, double sampleRate);

    /**
     * Passes audio supplied by the caller straight to the native engine without checking recorder
     * or listening state.
     */
    @Keep
    public void feed(float[] audioData, int count, double sampleRate) {
        feedJNI(audioData, count, sampleRate);
    }

    @Keep
    private void receiverCallbackJNI(String payload) {
        if (receiverCallback == null) {
            return;
        }
        receiverCallback.run(payload);
    }

    @Keep
    public JSONObject getPayload(@Nullable String triggerJSON) {
        try {
            // Native code turns the trigger JSON into a payload string. If that string does not
            // parse as JSON, the caller gets IllegalArgumentException instead.
            String payloadStr = getPayloadJNI(triggerJSON);
            return new JSONObject(payloadStr);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Input JSON is not a trigger");
        }
    }

    private native String getPayloadJNI(@Nullable String triggerJSON);

    @Keep
    public void release() {
        // Releases only the recorder and lifecycle observer; a new setup is needed before
        // listening can start again.
        synchronized (setupLock) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            if (recorder != null) {
                recorder.release();
                recorder = null;
                isListening = false;
            }
        }
    }

    @Keep
    public void setReceiverCallback(@Nullable CUEReceiverCallbackInterface cb) {
        // Replaces any earlier callback; null stops payload delivery.
        receiverCallback = cb;
    }


    public native String getConfig();



    /**
     * Every queue method follows this pattern: it throws IllegalStateException unless transmitting
     * is enabled, and otherwise returns the native queue result.
     */
    @Keep
    public int queueData(@NonNull String str) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueData(*) can be used ");
        }
        return queueDataJNI(str);
    }

    @Keep
    public int queueLL(@NonNull String str) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueLL(*) can be used ");
        }
        return queueLLJNI(str);
    }

    @Keep
    public int queueTrigger(@NonNull String str) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueTrigger(*) can be used ");
        }
        return queueTriggerJNI(str);
    }

    @Keep
    public int queueLive(@NonNull String str) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueLive(*) can be used ");
        }
        return queueLiveJNI(str);
    }

    /**
     * Takes the trigger as a number instead of a string.
     */
    @Keep
    public int queueTriggerAsNumber(long num) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueTriggerAsNumber(*) can be used ");
        }
        return queueTriggerAsNumberJNI(num);
    }

    @Keep
    public int queueMultiTrigger(@NonNull String str) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueMultiTrigger(*) can be used ");
        }
        return queueMultiTriggerJNI(str);
    }

    /**
     * Multi-trigger variant that takes the trigger as a number.
     */
    @Keep
    public int queueMultiTriggerAsNumber(long num) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueMultiTriggerAsNumber(*) can be used ");
        }
        return queueMultiTriggerAsNumberJNI(num);
    }

    @Keep
    public int queueMessage(@NonNull String str) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueMessage(*) can be used ");
        }
        return queueMessageJNI(str);
    }

    private native int queueDataJNI(String str);

    public native String getEngineDeviceId();

    private native int queueLLJNI(String str);

    private native int queueTriggerJNI(String str);

    private native int queueLiveJNI(String str);

    private native int queueTriggerAsNumberJNI(long num);

    private native int queueMultiTriggerJNI(String str);

    private native int queueMultiTriggerAsNumberJNI(long num);

    private native int queueMessageJNI(String str);

    /**
     * Starting an already running controller, or stopping an idle one, does nothing.
     */
    public void setTransmittingEnabled(boolean enabled) {
        if (enabled) {
            transmitingController.start();
        } else {
            transmitingController.stop();
        }
    }

    public boolean isTransmittingEnabled() {
        // Reflects the controller's flag, which stays true even if the transmit task could not
        // create an AudioTrack and exited.
        return transmitingController.isRunning();
    }

    public void registerFactory(Recorder.Factory factory) {
        // Makes the factory selectable by its type string in later setup calls.
        recorderFactories.put(factory.getType(), factory);
    }

    /**
     * Called on the transmit thread for each block of samples to play.
     */
    private native short[] getSoundBuf(int numOfSamples, int samplingRate);
}
