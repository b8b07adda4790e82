/*
 * One page of a permission onboarding flow. newInstance packs a PermissionGroup's permissions and
 * enabled flag, plus the page position and count, into arguments. onViewCreated picks the artwork
 * and texts from the first permission, then wires the submit button, and the skip button when the
 * page is not required, to the OnboardingPageListener resolved in onAttach. Each click passes the
 * page's permissions and position back to the listener, and the listener is cleared on detach.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.live.ColorResources;
import com.selrodor.live.DrawableRes;
import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.MenuDrawableRes;
import com.selrodor.live.StringRes;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.content.PermissionRequest;

import java.util.Arrays;

public class OnboardingPageFragment extends Fragment {
	private OnboardingPageListener mListener;

	/**
	 * Implemented by the host; each call carries the page's whole permission array and its
	 * position.
	 */
	interface OnboardingPageListener {
		void onPageSkipClick(String[] permissions, int position);
		void onPageSubmitClick(String[] permissions, int position);
	}

	static OnboardingPageFragment newInstance(PermissionRequest.PermissionGroup options, int position, int pageCount) {
		// Capacity 8 is a sizing hint for the four entries below; options.enabled is stored as
		// "arg:required" and controls the skip button.
		final Bundle args = new Bundle(8);
		args.putBoolean("arg:required", options.enabled);
		args.putStringArray("arg:perm", options.permissions);
		args.putInt("arg:position", position);
		args.putInt("arg:pages", pageCount);

		final OnboardingPageFragment f = new OnboardingPageFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Set on attach and cleared on detach, so the click handlers reach the listener only while
		// the fragment is attached.
		mListener = SupportFragmentUtils.getListener(this, OnboardingPageListener.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(LayoutIds.cue_fragment_onboarding_page, container, false);
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Bundle args = getArguments();
		final String[] permissions = args.getStringArray("arg:perm");

		// A page without permissions cannot choose its resources, so it fails at view creation.
		if (permissions == null) {
			throw new IllegalArgumentException("arg:perm shouldn't be null");
		}

		// A missing flag counts as required, which keeps the skip button hidden.
		final boolean required = args.getBoolean("arg:required", true);
		final LottieAnimationView image = view.findViewById(IdRes.cue_onboarding_image);
		final TextView title = view.findViewById(IdRes.cue_onboarding_title);
		final TextView description = view.findViewById(IdRes.cue_onboarding_description);
		final Button submit = view.findViewById(IdRes.cue_onboarding_submit);

		// Only the first entry chooses the page; a group of RECORD_AUDIO then CAMERA gets the mic
		// page.
		switch (permissions[0]) {
			case Manifest.permission.CAMERA:
			// Camera and storage groups share the camera artwork and texts.
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				image.setAnimation(DrawableRes.cue_onboard_camera);
				image.setBackgroundResource(ColorResources.cue_onboarding_image_background_camera);
				title.setText(StringRes.cue_onboarding_title_camera);
				description.setText(StringRes.cue_onboarding_description_camera);
				submit.setText(StringRes.cue_onboarding_submit_camera);
				break;
			case Manifest.permission.RECORD_AUDIO:
				image.setAnimation(DrawableRes.cue_onboard_mic);
				image.setBackgroundResource(ColorResources.cue_onboarding_image_background_mic);
				title.setText(StringRes.cue_onboarding_title_mic);
				description.setText(StringRes.cue_onboarding_description_mic);
				submit.setText(StringRes.cue_onboarding_submit_mic);
				break;
			case Manifest.permission.ACCESS_FINE_LOCATION:
				// The location page uses a static image with the notification texts, unlike the
				// animations on the other pages.
				image.setImageResource(MenuDrawableRes.cue_onboarding_notification);
				image.setBackgroundResource(ColorResources.cue_onboarding_image_background_notification);
				title.setText(StringRes.cue_onboarding_title_notifications);
				description.setText(StringRes.cue_onboarding_description_notifications);
				submit.setText(StringRes.cue_onboarding_submit_notifications);
				break;
			// The plain string "event" is not a platform permission and selects the event page.
			case "event":
				image.setAnimation(DrawableRes.cue_onboard_event);
				image.setBackgroundResource(ColorResources.cue_onboarding_image_background_event);
				title.setText(StringRes.cue_onboarding_title_event);
				description.setText(StringRes.cue_onboarding_description_event);
				submit.setText(StringRes.cue_onboarding_submit_event);
				break;
			default:
				// Any other first entry fails here, so every group must start with one of the
				// cases above.
				throw new IllegalArgumentException("Fail to find resources for permissions " + Arrays.toString(permissions));
		}

		final int position = args.getInt("arg:position");
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onPageSubmitClick(permissions, position);
			}
		});

		final View skip = view.findViewById(IdRes.cue_onboarding_skip);
		// A required page skips this block, so the skip view keeps whatever visibility the layout
		// gives it and has no click handler.
		if (!required) {
			skip.setVisibility(View.VISIBLE);
			skip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onPageSkipClick(permissions, position);
				}
			});
		}
	}
}
