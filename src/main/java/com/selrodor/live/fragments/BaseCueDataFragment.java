/*
 * Base for fragments fed by CUEData from an activity-scoped CUEDataViewModel. After the view
 * exists, onActivityCreated observes the model's LiveData; a non-null value goes to
 * onCUEDataUpdate and marks the fragment ready, while null shows a generic error snackbar. While
 * attached, the fragment forces portrait orientation and restores the saved orientation on detach
 * unless the activity is finishing. The layout's toolbar becomes the support action bar, and it
 * shows a menu icon only when the navigation-menu argument is true; otherwise it is hidden.
 */
package com.selrodor.live.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.IdRes;
import com.selrodor.live.MenuDrawableRes;
import com.selrodor.live.StringRes;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.google.android.material.snackbar.Snackbar;

public abstract class BaseCueDataFragment extends Fragment implements BackPressListener {
	/**
	 * Bundle key read by hasNavigationMenu; a missing key or missing arguments means no navigation
	 * menu.
	 */
	public final static String ARG_CUE_ENABLE_NAVIGATION_MENU = "arg:enable_navigation_menu";

	private final static String TAG = "CUEDataFragment";
	private final static boolean DEBUG = false;

	/**
	 * A single observer instance is kept in a field, so the same object is handed to
	 * LiveDataUtils.reObserve every time.
	 */
	private final Observer<CUEData> mCueDataObserver = new Observer<CUEData>() {
		@Override
		public void onChanged(CUEData cueData) {
			if (cueData != null) {
				onCUEDataUpdate(cueData);
				// Set after the callback, so isDataReady is still false inside onCUEDataUpdate for
				// the first value.
				mIsReady = true;

			} else {
				// A null value leaves the ready flag unchanged.
				displayGenericErrorMessage();
			}
		}
	};

	private Activity mActivity;
	/**
	 * Orientation the activity had before this fragment attached; restored in onDetach.
	 */
	private int mRequestedOrientation;
	private CUEDataViewModel mCueDataViewModel;

	private boolean mIsReady = false;

	protected void displayErrorMessage(final String message) {
		final View mainContainer = getView();
		// Before onCreateView or after the view is destroyed there is no view, and the message is
		// dropped.
		if (mainContainer == null) {
			return;
		}

		Snackbar.make(mainContainer, message, Snackbar.LENGTH_SHORT)
				.show();
	}

	protected void displayGenericErrorMessage() {
		displayErrorMessage(getString(StringRes.cue_generic_error_message));
	}

	protected CUEDataViewModel getCueDataViewModel() {
		return mCueDataViewModel;
	}

	protected int getTitle() {
		return StringRes.cue_app_name;
	}

	protected boolean hasNavigationMenu() {
		final Bundle b = getArguments();
		return b != null && b.getBoolean(ARG_CUE_ENABLE_NAVIGATION_MENU, false);
	}

	protected void initToolbar(View v) {
		final Toolbar toolbar = v.findViewById(IdRes.toolbar);

		if (mActivity instanceof AppCompatActivity) {
			((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
		}

		// Without the navigation argument the toolbar still serves as the action bar but is hidden
		// from view.
		if (hasNavigationMenu()) {
			final ActionBar actionBar = SupportFragmentUtils.getActionBar(this);
			if (actionBar != null) {
				prepareActionBar(actionBar);
			}
		} else {
			if (toolbar != null) {
				toolbar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stays true once a non-null value has arrived; nothing resets it.
	 */
	public boolean isDataReady() {
		return mIsReady;
	}

	protected void onCUEDataUpdate(CUEData data) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Scoped to the activity, so every fragment of that activity shares the same CUEData.
		mCueDataViewModel = ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class);
		// Uses the view lifecycle owner, which exists here because onActivityCreated runs after
		// onViewCreated.
		LiveDataUtils.reObserve(mCueDataViewModel.getCueData(), getViewLifecycleOwner(), mCueDataObserver);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mActivity = (Activity) context;
		mRequestedOrientation = mActivity.getRequestedOrientation();
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onDetach() {
		// Only a live activity gets its previous orientation back.
		if (!mActivity.isFinishing()) {
			mActivity.setRequestedOrientation(mRequestedOrientation);
		}
		mActivity = null;

		super.onDetach();
	}

	@Override
	public boolean onBackPressed() {
		// False means the press is not consumed and default back handling proceeds.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		final ActionBar actionBar = SupportFragmentUtils.getActionBar(this);
		if (actionBar != null) {
			// Set on each resume so the action bar shows this fragment's title again after
			// returning to it.
			actionBar.setTitle(getTitle());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initToolbar(view);
	}

	protected void prepareActionBar(ActionBar actionBar) {
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeAsUpIndicator(MenuDrawableRes.cue_menu);
	}

	/**
	 * True selects the cue_menu icon, false the cue_menu_dark icon.
	 */
	protected void setActionBarMode(boolean defaultMenu) {
		final ActionBar actionBar = SupportFragmentUtils.getActionBar(this);

		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(defaultMenu
					? MenuDrawableRes.cue_menu
					: MenuDrawableRes.cue_menu_dark);
		}
	}
}
