package com.selrodor.live.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.content.PermissionRequest;

/**
 * Shows the invitation page followed by pages for the permissions that are still missing.
 * When there is nothing to show or the last page is passed, onPermissionsAccepted is dispatched.
 */
@Keep
public class CUEOnboardingFragment extends Fragment implements OnboardingPageFragment.OnboardingPageListener,
        CUEInvitationFragment.InvitationListener {
    private PermissionRequest mSettings;
    private ViewPager mViewPager;
    private PagerAdapter mPageAdapter;

    private CUEPermissionController mListener;

    private class OnboardingPagerAdapter extends FragmentPagerAdapter {
        private final PermissionRequest.PermissionGroup[] pages;

        OnboardingPagerAdapter(FragmentManager fm, PermissionRequest.PermissionGroup[] pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages != null
                    // invitation page plus one page per permission page
                    ? pages.length + 1
                    // only invitation page available
                    : 1;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                // first page is always the invitation
                return CUEInvitationFragment.newInstance();
            }

            return OnboardingPageFragment.newInstance(pages[position - 1], position - 1, pages.length + 1);
        }
    }

    @Keep
    public static CUEOnboardingFragment newInstance() {
        return new CUEOnboardingFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = SupportFragmentUtils.getListener(this, CUEPermissionController.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.cue_fragment_onboarding, container, false);
    }

    /**
     * Moves past the permission page at the given index, or finishes after the last one.
     */
    private void showNext(int position) {
        if (position + 1 == mPageAdapter.getCount() - 1) {
            mListener.onPermissionsAccepted();
        } else {
            mViewPager.setCurrentItem(position + 2, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showNext(requestCode);
        } else {
            // the rationale checks run until one returns false; their results are not used
            for (String permission : permissions) {
                if (!shouldShowRequestPermissionRationale(permission)) {
                    break;
                }
            }

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = view.findViewById(IdRes.cue_onboarding_pager);

        mSettings = PermissionRequest.create(requireContext());
        String[] permissions = mSettings.getMissingPermissions(requireContext());
        String[] permissionsToGrant = SupportFragmentUtils.checkPermissions(requireContext(), permissions);

        boolean hasPermissionsToGrant = permissionsToGrant != null;
        boolean shouldShowOnboarding = mSettings.hasAcceptedTerms() ? hasPermissionsToGrant : true;

        // create the view pager adapter
        PermissionRequest.PermissionGroup[] pages = mSettings.buildPermissionGroups(permissionsToGrant);
        if (shouldShowOnboarding && pages.length > 0) {
            mPageAdapter = new OnboardingPagerAdapter(getChildFragmentManager(), pages);
            mViewPager.setAdapter(mPageAdapter);
        } else {
            mListener.onPermissionsAccepted();
        }
    }

    @Override
    public void onInvitationSubmitClick() {
        mViewPager.setCurrentItem(1, true);
    }

    /**
     * Marks the permissions of the page as skipped and moves on.
     */
    @Override
    public void onPageSkipClick(String[] permissions, int position) {
        mSettings.setSkippedPermissions(permissions);
        showNext(position);
    }

    /**
     * Moves on directly for implicit permissions, otherwise requests the permissions of the page.
     */
    @Override
    public void onPageSubmitClick(String[] permissions, int position) {
        for (String permission : permissions) {
            if (PermissionRequest.eventKeys.contains(permission)) {
                showNext(position);
                return;
            }
        }
        requestPermissions(permissions, position);
    }
}
