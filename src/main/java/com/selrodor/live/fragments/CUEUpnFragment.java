/*
 * Shows the content for a CUETone passed at creation, driven by an UpnController that observes the
 * view lifecycle. When CUEData arrives, the controller is started with that data and the tone, and
 * an analytics event is logged if it accepts them. The controller then calls back to show up to
 * three buttons and to fill one ViewStub with an image pager, a map with a marker, or a web view.
 * It also advances images for auto-swipe, starts intents and cancels. Back and cancel both pop the
 * back stack down to and including its first entry.
 */
package com.selrodor.live.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.upn.CUEUpnButton;
import com.selrodor.live.repository.UpnController;
import com.selrodor.live.utils.map.MapUtils;
import com.selrodor.live.view.IndicatorView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

@Keep
public class CUEUpnFragment extends ToneFragment implements UpnController.UpnListener {
	/**
	 * The controller gets this fragment as its listener; onActivityCreated adds it as an observer
	 * of the view lifecycle.
	 */
	private final UpnController mController = new UpnController(this);

	/**
	 * A ViewStub inflates only once, so only one of prepareImages, prepareMap or prepareWebview
	 * can fill it per view; a second inflate throws IllegalStateException.
	 */
	private ViewStub mContent;
	private TextView[] mButtons;
	private ViewPager mImagePager;
	private ImagePagerAdapter mImageAdapter;

	private void goBack() {
		final FragmentManager fragmentManager = requireFragmentManager();
		// Pops the first back-stack entry and everything above it, so the back stack must hold at
		// least one entry.
		fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Runs the pop immediately instead of leaving it queued.
		fragmentManager.executePendingTransactions();
	}

	@Keep
	public static CUEUpnFragment newInstance(final CUETone tone) {
		if (tone == null) {
			throw new IllegalArgumentException("tone shouldn't be null");
		}

		final Bundle args = new Bundle(1);
		// The tone travels in the arguments under "cue:tone", so it survives fragment recreation.
		args.putParcelable("cue:tone", tone);

		final CUEUpnFragment f = new CUEUpnFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public void cancelUpn() {
		// Cancelling follows the same path as a back press.
		onBackPressed();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getViewLifecycleOwner().getLifecycle().addObserver(mController);
	}

	@Override
	public boolean onBackPressed() {
		goBack();
		// True marks the press as consumed by goBack.
		return true;
	}

	@Override
	protected void onCUEDataUpdate(CUEData data) {
		// The analytics event is logged only when the controller accepts the data and tone.
		if (mController.start(data, getTone())) {
			Analytics.trackEvent(requireContext(), new AnalyticsEvent.Builder("upn")
					.addParam("trigger", getTone().getTrigger()).build());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutIds.cue_fragment_upn, container, false);

		mContent    = v.findViewById(IdRes.cue_upn_content);
		// The three button views are fixed; each starts hidden and shares one click listener.
		mButtons    =  new TextView[]{ v.findViewById(IdRes.cue_upn_button_01),
				v.findViewById(IdRes.cue_upn_button_02),
				v.findViewById(IdRes.cue_upn_button_03) };

		for (TextView b : mButtons) {
			b.setVisibility(View.GONE);
			b.setOnClickListener(mButtonClickListener);
		}

		return v;
	}

	@Override
	public void prepareButtons(List<? extends CUEUpnButton> buttons) {
		// Shows the first buttons.size() views in order, so the list may hold at most three; for
		// two buttons, views 01 and 02 appear and 03 stays hidden.
		for (int i = 0; i < buttons.size(); i++) {
			mButtons[i].setVisibility(View.VISIBLE);
			mButtons[i].setText(buttons.get(i).getTitle());
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void prepareImages(final List<String> images) {
		// The layout must be set before inflate for the stub to use it.
		mContent.setLayoutResource(LayoutIds.cue_view_upn_images);
		final View v = mContent.inflate();

		mImageAdapter = new ImagePagerAdapter(requireContext(), images);
		mImagePager = v.findViewById(IdRes.cue_upn_images);
		mImagePager.setAdapter(mImageAdapter);

		final IndicatorView indicators = v.findViewById(IdRes.cue_upn_indicators);
		final int numberOfImages = images.size();
		// With zero or one image the indicators are hidden; with three, three dots are drawn.
		if (numberOfImages < 2) {
			indicators.setVisibility(View.GONE);
		} else {
			indicators.setIndicators(numberOfImages);
		}

		mImagePager.clearOnPageChangeListeners();
		// Any touch restarts the controller's auto-swipe; returning false still lets the pager
		// handle the swipe.
		mImagePager.setOnTouchListener((view, motionEvent) -> {
			mController.restartAutoSwipe();

			return false;
		});

		mImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageSelected(int position) {
				// Keeps the highlighted dot on the selected page, whether it was reached by a
				// swipe or by showNextImage.
				indicators.setActive(position);
			}
		});
	}

	@Override
	public void prepareMap(final double lat, final double lng, final String title, final String snippet) {
		mContent.setLayoutResource(LayoutIds.cue_view_upn_map);
		// The stub must be inflated first, because the lookup below finds the map fragment by id
		// in the child fragment manager.
		mContent.inflate();

		((SupportMapFragment) getChildFragmentManager().findFragmentById(IdRes.cue_upn_map))
				.getMapAsync(googleMap -> {
					final LatLng center = new LatLng(lat, lng);
					final MarkerOptions markerOptions = new MarkerOptions()
							.position(center);
					// Only sets the marker title and snippet when there is text, so empty ones leave
					// no blank info window.
					if (!TextUtils.isEmpty(title)) {
						markerOptions.title(title);
					}
					if (!TextUtils.isEmpty(snippet)) {
						markerOptions.snippet(snippet);
					}
					googleMap.addMarker(markerOptions);

					final CameraUpdate updateCamera =
							MapUtils.getCameraUpdate(requireContext(), center, 2000);

					googleMap.moveCamera(updateCamera);
				});
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void prepareWebview(String href) {
		mContent.setLayoutResource(LayoutIds.cue_view_upn_web);
		View v = mContent.inflate();

		final View backButton = v.findViewById(IdRes.cue_upn_webview_back);
		final View forwardButton = v.findViewById(IdRes.cue_upn_webview_forward);
		final View refreshButton = v.findViewById(IdRes.cue_upn_webview_refresh);
		final ProgressBar loadingBar = v.findViewById(IdRes.cue_upn_webview_loading);

		final WebView webView = v.findViewById(IdRes.cue_upn_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar shows the progress below 100 and hides at 100.
				if (newProgress < 100) {
					loadingBar.setProgress(newProgress);
					loadingBar.setVisibility(View.VISIBLE);
				} else {
					loadingBar.setVisibility(View.GONE);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps link navigation inside this WebView rather than handing it
				// to another app.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Back and forward are enabled after each page finishes, according to the
				// WebView's history.
				backButton.setEnabled(webView.canGoBack());
				forwardButton.setEnabled(webView.canGoForward());

				loadingBar.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(href);

		backButton.setOnClickListener(button -> webView.goBack());
		forwardButton.setOnClickListener(button -> webView.goForward());
		refreshButton.setOnClickListener(button -> webView.reload());
	}

	@Override
	public void showNextImage() {
		// Both stay null until prepareImages runs, so auto-swipe calls before then do nothing.
		if (mImagePager != null && mImageAdapter != null) {
			// Wraps to the start: with three images, item 2 goes to 0 and item 1 goes to 2.
			final int nextPos = mImagePager.getCurrentItem() == mImageAdapter.getCount() - 1
					? 0 : mImagePager.getCurrentItem() + 1;
			mImagePager.setCurrentItem(nextPos, true);
		}
	}

	@Override
	public void startIntent(Intent intent) {
		requireContext().startActivity(intent);
	}

	@Override
	public boolean isRunning() {
		// Always reports false.
		return false;
	}



	private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();

			// The index of the clicked view matches the list position used in prepareButtons, so
			// the controller gets the index of the matching button model.
			for (int i = 0; i < mButtons.length; i++) {
				if (mButtons[i].getId() == id) {
					mController.onButtonClicked(i);
					break;
				}
			}
		}
	};

	/**
	 * Each page inflates its own image layout; the view itself serves as the page key.
	 */
	private static class ImagePagerAdapter extends PagerAdapter {
		private final List<String> mImages;
		private final LayoutInflater mInflater;

		ImagePagerAdapter(Context context, final List<String> images) {
			mInflater = LayoutInflater.from(context);
			mImages = images;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Correct because instantiateItem returns the view itself as the key object.
			return view.equals(object);
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			final View v = mInflater.inflate(LayoutIds.cue_view_upn_image, container, false);
			final ImageView icon = v.findViewById(IdRes.cue_upn_image);

			// Each string is parsed as a URI and loaded by the page's Fresco view.
			icon.setImageURI(Uri.parse(mImages.get(position)));

			// The page is added to the container here and removed again in destroyItem.
			container.addView(v);
			return v;
		}
	}
}
