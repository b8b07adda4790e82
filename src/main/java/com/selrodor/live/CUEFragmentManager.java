/*
 * Maps a tone to the screen that should show it, or to null when the current screen handles the
 * tone itself or nothing should change. The current screen is read from a FragmentManager by tag;
 * tones are forwarded to a light show or demo list that is already shown, and new screens are only
 * built, while the caller performs the switch. Tone types 1 to 4 mean UPN, light show, selfie cam
 * and trivia, as the case labels note.
 */
package com.selrodor.live;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selrodor.live.fragments.BaseLightShowFragment;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaGameFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.fragments.CUEUpnFragment;
import com.selrodor.live.model.CUETone;

@Keep
public class CUEFragmentManager {
    private static final String TAG = "CUEFragmentManager";
    private static final boolean DEBUG = false;

    /**
     * The caller's manager and tag; whatever is found under this tag counts as the current screen.
     */
    @NonNull
    private final FragmentManager mFragmentManager;
    @NonNull
    private final String mFragmentTag;

    public CUEFragmentManager(@NonNull final FragmentManager fragmentManager, @NonNull final String fragmentTag) {
        mFragmentManager = fragmentManager;
        mFragmentTag = fragmentTag;
    }

    @Nullable
    private Fragment triggerFragment(@NonNull final CUETone tone) {
        switch (tone.getType()) {
            case 1: // UPN
                return CUEUpnFragment.newInstance(tone);

            case 2: // light show
                final BaseLightShowFragment result = CUELightShowFragment.newInstance();
                result.triggerTone(tone);
                return result;

            case 3: // selfie cam
                return CUESelfieCamFragment.newInstance(tone);

            case 4: // trivia
                return CUETriviaInstructionsFragment.newInstance(tone);
        }

        return null;
    }

    @Nullable
    public Fragment triggerDemoTone(@NonNull final CUETone tone) {
        if(tone.getId() != CUETone.DEMO_ID) {
            return null;
        }
        switch (tone.getType()) {
            case 2: // light show
                final BaseLightShowFragment result = BaseLightShowFragment.newInstance();
                result.triggerTone(tone);
                return result;

            case 3: // selfie cam
                return CUESelfieCamFragment.newInstance(tone);

            case 4: // trivia
                return CUETriviaInstructionsFragment.newInstance(tone);
        }

        return null;
    }

    @Nullable
    public Fragment triggerTone(@NonNull final CUETone tone) {
        final Fragment currentFragment = mFragmentManager.findFragmentByTag(mFragmentTag);

        // no tone switches away from the selfie cam screen
        if(currentFragment instanceof CUESelfieCamFragment) {
            return null;
        }

        if(tone.getId() == CUETone.IGNORE_ID) {
            return null;
        }

        // notify demo list fragment about tone:
        if(tone.getId() == CUETone.DEMO_ID) {
            if(currentFragment instanceof CUEDemoListFragment) {
                ((CUEDemoListFragment) currentFragment).triggerTone(tone);
            }
            return null;
        }

        switch (tone.getType()) {
            case 1: // UPN
                return triggerFragment(tone);

            case 2: // light show
            // Type 5 is forwarded only to a light show that is already shown; otherwise
            // triggerFragment has no case for it and null is returned.
            case 5:
                if(currentFragment instanceof CUELightShowFragment) {
                    ((CUELightShowFragment) currentFragment).triggerTone(tone);
                    return null;
                }
                return triggerFragment(tone);

            case 3: // selfie cam
                return triggerFragment(tone);

            case 4: // trivia
                if(currentFragment instanceof CUETriviaGameFragment) {
                    // don't show instructions while a trivia game is shown
                    return null;
                }
                return triggerFragment(tone);
        }

        return null;
    }
}
