/*
 * Hosts the CUE screens as child fragments in one container under a fixed tag, and turns tones and
 * deep-link triggers into screen switches. Setup runs in onActivityCreated, which builds the
 * broadcast lifecycle, the controller, the fragment manager and the tone view model, then opens
 * either onboarding or the light show. Tones arrive through an observer on the tone LiveData and
 * go either to a running tone screen or to CUEFragmentManager, and any screen it returns is shown
 * through switchFragment. A deep-link trigger is read once from the arguments or the activity
 * intent, when the data LiveData delivers data, and is handed to the tone view model.
 */
package com.selrodor.live;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.broadcast.CUEBroadcastLifecycle;
import com.selrodor.live.fragments.BaseCueDataFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEOnboardingFragment;
import com.selrodor.live.fragments.ToneFragment;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.content.PermissionRequest;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

@Keep
public class CUEFragment extends Fragment implements CUEPermissionController, CUEControllerHolder {
    private static final String TAG = "CUEFragment";
    private static final boolean DEBUG = false;

    /**
     * Fallback for the navigation-menu flag when a bundle lacks that key.
     */
    private static final boolean DEFAULT_HAS_NAVIGATION_MENU = true;
    /**
     * Every screen this fragment shows goes into the child container under this tag, and each
     * lookup of the current screen uses it.
     */
    private static final String MAIN_FRAGMENT_TAG = "cue-main";
    public static final String ARG_IGNORE_TRIVIA_WINNER_PRIZE = "arg:ignore_trivia_winner_prize";
    public static final String ARG_IGNORE_TRIVIA_LOSER_PRIZE = "arg:ignore_trivia_loser_prize";
    /**
     * dumpDeepLinkTrigger reads this key from the arguments first and then from the activity
     * intent, and removes it after reading so that a trigger fires once.
     */
    public static final String ARG_CUE_TRIGGER = "arg:trigger";
    /**
     * getApiKey reads this key in the same order; the value goes to CUEController.
     */
    public static final String ARG_CUE_API_KEY = "arg:api_key";

    /**
     * Fires the deep link on each non-null data delivery; because the trigger is removed when it
     * is read, later deliveries find nothing and return early.
     */
    @NonNull
    private final Observer<CUEData> mCueDataObserver = new Observer<CUEData>() {
        @Override
        public void onChanged(@Nullable CUEData cueData) {
            if(cueData != null) {
                triggerDeepLink();
            }
        }
    };

    /**
     * The restored tone is skipped by identity, so the screen the system restored is not replaced
     * by the same tone; any other non-null tone goes to triggerTone.
     */
    @NonNull
    private final Observer<CUETone> mToneObserver = new Observer<CUETone>() {
        @Override
        public void onChanged(@Nullable final CUETone tone) {
            if(tone != null && tone != mRestoredTone) {
                triggerTone(tone);
            }
        }
    };

    /**
     * These four fields are created in onActivityCreated, and they are null until then, so the
     * methods that use them must not run earlier.
     */
    private CUEFragmentManager mCUEFragmentManager;
    private CUEBroadcastLifecycle mBroadcastLifecycle;
    private CUEToneViewModel mToneViewModel;
    private CUEController mCUEController;
    /**
     * The tone held when the activity was recreated: its screen is restored, so it is not handed
     * on again.
     */
    private CUETone mRestoredTone;

    /**
     * The arguments win when they hold the key; otherwise the intent extras are used, and null
     * comes back when the intent has no extras. Example: arguments without the key and an intent
     * carrying "x" return "x" and strip it from the intent.
     */
    private String dumpDeepLinkTrigger() {
        Bundle args = getArguments();
        if(args != null && args.containsKey(ARG_CUE_TRIGGER)) {
            final String trigger = args.getString(ARG_CUE_TRIGGER);
            args.remove(ARG_CUE_TRIGGER);
            return trigger;
        }

        args = requireActivity().getIntent().getExtras();
        if (args != null) {
            final String trigger = args.getString(ARG_CUE_TRIGGER);
            // getExtras() returns a copy, so the trigger is removed from the intent itself
            requireActivity().getIntent().removeExtra(ARG_CUE_TRIGGER);
            return trigger;
        }

        return null;
    }

    /**
     * Same lookup order as the trigger, but the key is left in place, so a recreated fragment can
     * read it again.
     */
    private String getApiKey() {
        final Bundle args = getArguments();
        if(args != null && args.containsKey(ARG_CUE_API_KEY)) {
            return args.getString(ARG_CUE_API_KEY);
        }

        final Bundle intentArgs = requireActivity().getIntent().getExtras();
        if(intentArgs != null) {
            return intentArgs.getString(ARG_CUE_API_KEY);
        }

        return null;
    }

    /**
     * Arguments that hold the key decide; otherwise the intent extras decide, and the result is
     * true when the intent has no extras or lacks the key.
     */
    private boolean hasNavigationMenu() {
        final Bundle args = getArguments();
        if(args != null && args.containsKey("arg:enable_navigation_menu")) {
            return args.getBoolean("arg:enable_navigation_menu", DEFAULT_HAS_NAVIGATION_MENU);
        }

        final Bundle intentArgs = requireActivity().getIntent().getExtras();
        if(intentArgs == null) {
            return true;
        }
        return intentArgs.getBoolean("arg:enable_navigation_menu", DEFAULT_HAS_NAVIGATION_MENU);
    }

    private void triggerDeepLink() {
        final String trigger = dumpDeepLinkTrigger();
        // A null or empty trigger is dropped; any other trigger is handed to the tone view model
        // for processing.
        if (TextUtils.isEmpty(trigger)) {
            return;
        }

        mToneViewModel.processTone(trigger);
    }

    /**
     * Nothing is done once the fragment is detached; a running tone screen may consume the tone
     * first.
     */
    private void triggerTone(@NonNull final CUETone tone) {
        if(!isAdded()) {
            return;
        }
        if(dispatchTriggerTone(tone)) {
            return;
        }
        // CUEFragmentManager may act on the current screen itself and return null, in which case
        // no switch happens.
        final Fragment triggered = mCUEFragmentManager.triggerTone(tone);
        if(triggered == null) {
            return;
        }
        // types 3, 1 and 4 open the selfie cam, UPN and trivia screens
        final boolean addToBackStack = tone.getType() == 3
                || tone.getType() == 1
                || tone.getType() == 4;

        // A light show (type 2) is switched in without adding to the back stack.
        switchFragment(triggered, addToBackStack);
    }

    /**
     * Returns true, meaning the tone is consumed, only when the tone is not forced and the current
     * screen is a ToneFragment that reports it is running; a forced tone always falls through to
     * the fragment manager. The method is protected, so a subclass can change which tones are held
     * back.
     */
    protected boolean dispatchTriggerTone(@NonNull final CUETone tone) {
        if(!tone.isForced()) {
            final Fragment mainFragment = getChildFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
            if (mainFragment instanceof ToneFragment) {
                return ((ToneFragment) mainFragment).isRunning();
            }
        }

        return false;
    }

    /**
     * False when the current screen is not a BaseCueDataFragment, including when no screen has
     * been shown yet.
     */
    public boolean isDataReady() {
        final Fragment mainFragment = getChildFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (mainFragment instanceof BaseCueDataFragment) {
            return ((BaseCueDataFragment) mainFragment).isDataReady();
        }
        return false;
    }

    /**
     * savedInstanceState tells a fresh start from a recreation, and that decides both the restored
     * tone and whether a screen is switched in.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity activity = requireActivity();
        mBroadcastLifecycle = new CUEBroadcastLifecycle(activity.getApplicationContext());
        mCUEController = new CUEController(activity, this, getApiKey());
        mCUEFragmentManager = new CUEFragmentManager(getChildFragmentManager(), MAIN_FRAGMENT_TAG);

        final CUEDataViewModel cueDataViewModel = ViewModelProviders.of(activity).get(CUEDataViewModel.class);
        // Tones are observed against the activity lifecycle; the data (for the deep link) against
        // the view lifecycle, from onResume.

        final CUEViewModelFactory factory = new CUEViewModelFactory(cueDataViewModel);
        // The factory passes the data view model to the tone view model; both are scoped to the
        // activity, so they and their values survive recreation.
        mToneViewModel = ViewModelProviders.of(activity, factory).get(CUEToneViewModel.class);
        // On recreation the LiveData still holds the last tone and would deliver it again;
        // recording it here lets mToneObserver skip it.
        mRestoredTone = savedInstanceState != null ? mToneViewModel.getTrigger().getValue() : null;
        LiveDataUtils.reObserve(mToneViewModel.getTrigger(), activity, mToneObserver);
        final PermissionRequest request = PermissionRequest.create(requireContext());
        // The light show opens directly only when onboarding is done and permissions are held
        // (through onEngineReady, so that the broadcast lifecycle starts on this path too);
        // otherwise onboarding is shown. A recreated activity keeps the screen that the system
        // restores, and only the broadcast lifecycle starts again.
        if (request.hasAcceptedTerms() && !request.hasMissingPermissions()) {
            if (savedInstanceState == null) {
                onEngineReady();
            } else {
                mBroadcastLifecycle.start();
            }
        } else if (savedInstanceState == null) {
            switchFragment(CUEOnboardingFragment.newInstance(), false);
        }
    }

    /**
     * The deep-link observer joins the data only once the activity has started, after the tone
     * LiveData (which joins the data when it turns active at the start), so that the deep-link
     * trigger is resolved against the data that brought it.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Observed with the view lifecycle owner, so the observer goes away with the view;
        // onResume runs on every return to the foreground, so the observer is registered again
        // each time.
        LiveDataUtils.reObserve(ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class).getCueData(),
                getViewLifecycleOwner(), mCueDataObserver);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.cue_fragment_main, container, false);
    }

    /**
     * Called from onActivityCreated on a fresh start and from onPermissionsAccepted; it starts the
     * broadcast lifecycle before the light show appears.
     */
    public void onEngineReady() {
        mBroadcastLifecycle.start();

        switchFragment(CUELightShowFragment.newInstance());
    }

    @Override
    public void onPermissionsAccepted() {
        // When the microphone screen is enabled, the light show opens only if the controller
        // reports that listening started; on false the current screen stays.
        if(getResources().getBoolean(BoolRes.cue_show_microphone_screen)) {
            if(mCUEController.startListening()) {
                onEngineReady();
            }
        } else {
            onEngineReady();
        }
    }

    @Override
    public void requestPermissions(final String[] permissions) {
        // Onboarding already on screen is kept, so a repeated request does not replace it with a
        // fresh copy.
        if (getChildFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG) instanceof CUEOnboardingFragment) {
            return;
        }
        switchFragment(CUEOnboardingFragment.newInstance(), false);
    }

    @Override
    public void setMode(int mode) {
        mCUEController.setMode(mode);
    }

    @Override
    public void startToneListening() {
        mCUEController.startListening();
    }

    @Override
    public void stopToneListening() {
        mCUEController.stopListening();
    }

    public void switchFragment(Fragment fragment) {
        switchFragment(fragment, false);
    }

    /**
     * Each screen gets the navigation-menu flag in its arguments, and an existing bundle is reused
     * so that arguments set by newInstance are kept; the screen then goes into the child container
     * under MAIN_FRAGMENT_TAG.
     */
    public void switchFragment(Fragment fragment, boolean addToBackStack) {
        Bundle args = fragment.getArguments();
        if(args == null) {
            // A capacity of 1 fits the single flag added below.
            args = new Bundle(1);
        }
        args.putBoolean("arg:enable_navigation_menu", hasNavigationMenu());
        fragment.setArguments(args);

        SupportFragmentUtils.replaceFragment(getChildFragmentManager(),
                IdRes.cue_fragment_container, fragment, MAIN_FRAGMENT_TAG, addToBackStack);
    }
}
