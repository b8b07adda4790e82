/*
 * Shows the page for one demo type. It asks the activity-scoped ToneResolverViewModel to resolve a
 * trigger for that type from CUE data, plays a loading animation, and enables the submit button
 * only after the trigger URI has arrived and the animation has ended. Pressing submit tells the
 * listener, saves the music volume, queues the trigger on CUEEngine and locks the button for
 * BUTTON_DISABLED_DELAY milliseconds. Transmitting is enabled from onStart to onStop, and onStop
 * also restores the saved volume.
 */
package com.selrodor.live.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.selrodor.engine.CUEEngine;
import com.selrodor.live.DrawableRes;
import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.StringRes;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.content.VolumeHelper;
import com.selrodor.live.viewmodel.ToneResolverViewModel;

/**
 * Loads the trigger of a demo and plays it when the submit button is pressed.
 */
@Keep
public class CUEDemoTriggerFragment extends BaseCameraFragment {
    private static final String BUNDLE_ARG_DEMO_TYPE = "cue:demo_type";
    /**
     * How long, in milliseconds, the submit button stays disabled after a press before
     * mEnableDemoButton turns it back on.
     */
    private static final long BUTTON_DISABLED_DELAY = 1500L;

    private LottieAnimationView mIconImage;
    private TextView mDemoTitle;
    private TextView mDemoDescription;
    private View mDemoSubmitButton;

    private ToneResolverViewModel mViewModel;

    private DemoLoadingListener mListener;

    interface DemoLoadingListener {
        void onDemoLoadingFinished(String triggerUri);
    }

    private final Runnable mEnableDemoButton = new Runnable() {
        @Override
        public void run() {
            mDemoSubmitButton.setEnabled(true);
        }
    };

    /**
     * Bound to the main looper so the delayed re-enable runs on the UI thread that owns the
     * button.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Null means no volume has been saved; playDemoTrack sets it, and onStop restores it and
     * clears it.
     */
    private Integer mPreviousVolume = null;

    /**
     * Latest value from the view model; null while the trigger is still unresolved.
     */
    private String mTriggerUri;

    @Keep
    static CUEDemoTriggerFragment newInstance(int demoType) {
        final CUEDemoTriggerFragment fragment = new CUEDemoTriggerFragment();
        // The demo type travels in the arguments so it survives recreation, and onCUEDataUpdate
        // reads it back from there.
        final Bundle args = new Bundle(1);
        args.putInt(BUNDLE_ARG_DEMO_TYPE, demoType);
        fragment.setArguments(args);
        return fragment;
    }


    private final Observer<String> mTriggerObserver = new Observer<String>() {
        @Override
        public void onChanged(String triggerUri) {
            // A null value leaves the loading animation as it is.
            boolean isDemoLoaded = triggerUri != null;
            mTriggerUri = triggerUri;

            if (isDemoLoaded) {
                mIconImage.cancelAnimation();
                // Stopping the current playback and dropping repeats makes frames 120 to 180 play
                // exactly once, so the animator end listener fires and can enable the button.
                mIconImage.setRepeatCount(0);

                mIconImage.setMinAndMaxFrame(120, 180);
                mIconImage.playAnimation();
            }
        }
    };

    @Override
    protected int getCameraType() {
        return Integer.MIN_VALUE;
    }

    /**
     * Called when the submit button is pressed; keeps the previous volume and queues the trigger.
     */
    private synchronized void playDemoTrack(String triggerUri) {
        // requireContext throws when the fragment is not attached, so a late call returns without
        // doing anything.
        if (!isAdded()) {
            return;
        }

        // The return value is kept as the volume to restore; a saved -1 is treated like null, so a
        // later press may overwrite it.
        final int previousVolume = VolumeHelper.normalizeMusicVolume(requireContext());
        // a later submit keeps the volume saved before the first change
        if (mPreviousVolume == null || mPreviousVolume == -1) {
            mPreviousVolume = previousVolume;
        }
        final CUEEngine cueEngine = CUEEngine.getInstance();
        cueEngine.queueTrigger(triggerUri);
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to the activity, so the same instance is shared by fragments of
        // that activity; the observer is registered against the view lifecycle owner.
        mViewModel = ViewModelProviders.of(requireActivity()).get(ToneResolverViewModel.class);
        LiveDataUtils.reObserve(mViewModel.getResult(), getViewLifecycleOwner(), mTriggerObserver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = SupportFragmentUtils.getListener(this, DemoLoadingListener.class);
    }

    @Override
    protected void onCUEDataUpdate(CUEData data) {
        // Uses mViewModel, so it relies on onActivityCreated having run first.
        int demoType = getArguments().getInt(BUNDLE_ARG_DEMO_TYPE);
        mViewModel.submitTone(data, demoType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.cue_fragment_demo_page, container, false);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        final CUEEngine cueEngine = CUEEngine.getInstance();
        // Paired with onStop, which turns transmitting off again.
        cueEngine.setTransmittingEnabled(true);
    }

    @Override
    public void onStop() {
        // A saved volume exists only if a trigger was played on this page; clearing it lets the
        // next play save a fresh value.
        if (mPreviousVolume != null) {
            VolumeHelper.restoreMusicVolume(requireContext(), mPreviousVolume);
            mPreviousVolume = null;
        }

        final CUEEngine cueEngine = CUEEngine.getInstance();
        cueEngine.setTransmittingEnabled(false);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIconImage = view.findViewById(IdRes.cue_demo_image);
        mIconImage.setAnimation(DrawableRes.cue_demo_loading);

        // While no trigger is known, the loading animation is capped at frame 120. The check is
        // repeated inside the listener because the trigger may arrive before the composition
        // finishes loading.
        if (mTriggerUri == null) {
            mIconImage.addLottieOnCompositionLoadedListener(new com.airbnb.lottie.LottieOnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(LottieComposition composition) {
                    if (mTriggerUri == null) {
                        mIconImage.setMaxFrame(120);
                    }
                }
            });
        }

        // Registered before mDemoTitle and the other views are looked up below, which works
        // because the listener only runs when an animation ends, after this method returns.
        mIconImage.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // the button only becomes usable once a trigger has been resolved
                mDemoSubmitButton.setEnabled(mTriggerUri != null);
                mDemoTitle.setText(StringRes.cue_demo_ready);
                mDemoDescription.setText(StringRes.cue_demo_ready_description);
            }
        });

        mDemoTitle = view.findViewById(IdRes.cue_demo_title);
        mDemoTitle.setText(StringRes.cue_demo_loading);

        mDemoDescription = view.findViewById(IdRes.cue_demo_description);
        mDemoDescription.setText(StringRes.cue_demo_loading_description);

        mDemoSubmitButton = view.findViewById(IdRes.cue_demo_submit);
        // The button starts disabled; only the animator end listener or the delayed runnable
        // enables it.
        mDemoSubmitButton.setEnabled(false);
        mDemoSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before playback starts, and the button is disabled before
                // the trigger is queued, so a second press cannot queue another trigger until 1.5
                // s later.
                mListener.onDemoLoadingFinished(mTriggerUri);
                mDemoSubmitButton.setEnabled(false);
                playDemoTrack(mTriggerUri);

                mUiHandler.postDelayed(mEnableDemoButton, BUTTON_DISABLED_DELAY);
            }
        });
    }
}
