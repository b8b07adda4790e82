/*
 * Runs a timed selfie capture for a tone and then lets the user pick a filter overlay and save or
 * share the photo. When CUE data arrives, the first selfie cam that the tone triggers starts a
 * delayed count down, and its end captures a photo on the disk executor. The camera bytes go to
 * MediaViewModel, and its LiveData results come back through three observers: one shows the photo
 * and switches to filter editing, one routes an upload to saving or sharing, and one arms
 * forwarding. Forwarding to the selfie cam URL runs only after the user leaves the screen to share
 * and then returns.
 */
package com.selrodor.live.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.SelfieCamListener;
import com.selrodor.live.StringRes;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.selfiecam.Filter;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.content.CUEResourcesUtils;
import com.selrodor.live.utils.content.MediaFiles;
import com.selrodor.live.utils.content.TriggerFilter;
import com.selrodor.live.view.AutoFitTextureView;
import com.selrodor.live.viewmodel.MediaViewModel;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.snackbar.Snackbar;

import com.facebook.drawee.drawable.ScalingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Implements the camera controller callbacks (shutter and picture bytes) and the share dialog
 * callback; the base class supplies the tone, the camera controller and the permission controller.
 */
@Keep
public final class CUESelfieCamFragment extends BaseCameraFragment implements
        CameraController.CameraControllerListener, ShareOptionsDialog.OnShareOptionSelectionListener {

  private static final String TAG = "CUESelfieCamFragment";
  private static final boolean DEBUG = false;

  private static final String SHARE_OPTION_DIALOG_TAG = "tag:share_options";
  private static final String PICTURE_TYPE_SHARE = "share";
  private static final String PICTURE_TYPE_SAVE = "save";
  /**
   * Request code passed to Fragment.requestPermissions when storage permission is asked for
   * directly from savePicture.
   */
  private static final int REQUEST_PERMISSIONS = 4;
  /**
   * Request code handed to MediaFiles.sharePicture in shareVia.
   */
  private static final int REQUEST_SHARE = 5;

  /**
   * Used in onCreateView as a 4:5 width to height ratio for the preview texture.
   */
  private static final int CAMERA_ASPECT_RATIO_HEIGHT = 5;
  private static final int CAMERA_ASPECT_RATIO_WIDTH = 4;

  /**
   * Length of the count down after a retake; the first count down is instead derived from the tone
   * timestamp.
   */
  private static final int RETAKE_PREPARE_DURATION = 5000; //ms
  /**
   * Tick period of the CountDownTimer, so the tenths shown by formatSeconds refresh smoothly.
   */
  private static final int COUNT_DOWN_INTERVAL = 25; //ms
  private static final long TRANSITION_DURATION = 300L; //ms
  private static final int SHUTTER_ANIMATION_DURATION = 1000; //ms

  private static final String[] SAVE_PERMISSIONS = new String[]{
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  /**
   * Makes the filter list look endless: it reports Integer.MAX_VALUE items and maps any position
   * onto the filter list with a modulo, so every position is valid and filters repeat in order.
   * Every method that takes a modulo needs at least one filter, because a size of zero would
   * divide by zero.
   */
  private static final class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.FilterViewHolder> {

    private final LayoutInflater inflater;
    private final List<Filter> filters;
    private final View.OnClickListener listener;
    private final boolean hasNoFilterItem;

    public FiltersAdapter(@NonNull Context context,
                          @NonNull SelfieCam selfieCam,
                          @NonNull View.OnClickListener listener) {
      this.listener = listener;
      this.inflater = LayoutInflater.from(context);

      hasNoFilterItem = selfieCam.hasNoFilterOption();

      List<Filter> filters = selfieCam.getFilters();
      // Copies into a mutable list so the optional no-filter entry can be appended at the end
      // without touching the SelfieCam's own list.
      this.filters = (filters == null) ? new ArrayList<>() : kotlin.collections.CollectionsKt.toMutableList(filters);
      if (hasNoFilterItem) {
        // The no-filter entry has a null URL, and onFilterSelected treats that as an empty source
        // and hides the overlay.
        this.filters.add(new Filter(context.getString(StringRes.selfie_cam_no_filter), null));
      }
    }

    /**
     * Picks a start far from both ends, so the user can scroll either way. Example with three
     * filters plus the no-filter entry (size 4): center is 1073741823, 1073741823 % 4 = 3, and
     * 1073741820 maps to index 0. Subtracting 1 gives 1073741819, which maps to index 3, the
     * no-filter entry, so editing opens unfiltered. Without that entry it opens on the first
     * filter.
     */
    public final int getStartPosition() {
      int itemCount = getItemCount();
      int center = itemCount / 2; // start in the middle, aligned to a multiple of the filter count
      return center - (center % filters.size()) - (hasNoFilterItem ? 1 : 0);
    }

    public final Filter getFilter(int position) {
      return filters.get(position % filters.size());
    }

    public final String getFilterName(int position) {
      return getFilter(position).getName();
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
      holder.getTextView().setText(getFilterName(position));
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = inflater.inflate(LayoutIds.cue_li_selfie_cam_filter_text, parent, false);
      // Every item shares one click listener; the listener finds the clicked position from the
      // view itself.
      view.setOnClickListener(listener);
      return new FilterViewHolder(view);
    }

    @Override
    public int getItemCount() {
      // Counts as endless scrolling; real content comes from position % filters.size().
      return Integer.MAX_VALUE;
    }

    public static final class FilterViewHolder extends RecyclerView.ViewHolder {

      private final TextView textView;

      public FilterViewHolder(@NonNull View itemView) {
        super(itemView);
        textView = (TextView) itemView;
      }

      public final TextView getTextView() {
        return textView;
      }
    }
  }

  public static final Companion Companion = new Companion();

  public static final class Companion {

    private Companion() {
    }

    @SuppressLint("DefaultLocale")
    private String formatSeconds(long millis) {
      // Formats milliseconds as seconds with one decimal, for example 4380 becomes "4.4"; it uses
      // the default locale, so the decimal separator may be a comma.
      return String.format("%.1f", (float) millis / 1000);
    }

    @Keep
    public final CUESelfieCamFragment newInstance(@NonNull CUETone tone) {
      CUESelfieCamFragment fragment = new CUESelfieCamFragment();
      Bundle args = new Bundle(1);
      args.putParcelable("cue:tone", tone);
      fragment.setArguments(args);
      return fragment;
    }
  }

  /**
   * Holds the five save, retake and share controls once the filter layout is inflated. They are
   * disabled during a retake and enabled again when a new photo is ready.
   */
  private final List<View> filterLayoutControls = new ArrayList<>(5);

  private SelfieCamListener mListener;

  private SelfieCam mSelfieCam;
  private String mShareText;

  private AutoFitTextureView cameraView;
  private TextView mTitleView;
  private View mCameraLayout;
  private SimpleDraweeView mBottomImageView;

  private View mFiltersLayout;
  private ViewStub mFiltersStub;
  private RecyclerView filtersList;
  private SimpleDraweeView filterImage;

  private MediaViewModel mSelfieCamViewModel;

  private MediaFiles.SelfieCamPhoto selfiePhoto; // taken selfie photo
  private SimpleDraweeView selfieImage;
  /**
   * URL or resource name of the filter overlay now shown; it is passed to upload so the same
   * filter goes onto the saved or shared picture, and it stops the same overlay from loading
   * twice.
   */
  private String mLastUsedSource;

  private FiltersAdapter filtersAdapter;
  private SnapHelper filtersSnapHelper;

  private TextView mCountDownView;

  /**
   * Set in onStop and cleared at the end of onResume; together with mForwardingEnabled it means
   * the user left for the share target and came back.
   */
  private boolean mLeftToShare;
  private boolean mForwardingEnabled;
  private Uri mResult;

  /**
   * Main-thread handler that holds the delayed start of the count down; resetCountDown clears
   * every message it holds.
   */
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());
  private CountDownTimer mCountDownTimer;

  private View shutterView;
  private View mRootContainer;

  private final Observer<MediaFiles.SelfieCamPhoto> mPhotoObserver;
  private final Observer<String> mShareObserver;
  private final Observer<Pair<String, Uri>> mPictureObserver;

  /**
   * Creates the observers once per fragment, so the same instances are registered again each time
   * onActivityCreated runs.
   */
  public CUESelfieCamFragment() {
    mPhotoObserver = photo -> {
      if (null == photo) return;
      onPhotoReady(photo);
    };
    // A name result follows shareVia's setName call, so a non-null value arms forwarding for the
    // next return to this screen.
    mShareObserver = nameResult -> {
      if (null == nameResult) return;
      FragmentActivity activity = getActivity();
      if (null == activity) return;
      mForwardingEnabled = true;
    };
    // The pair is (picture type, uri) from upload. Both must be set, or an error is tracked and
    // nothing more happens.
    mPictureObserver = result -> {
      if (null == result) return;
      FragmentActivity activity = getActivity();
      if (null == activity) return;

      String type = result.first;
      if (null == type) {
        Analytics.trackError(requireContext(), "Selfiecam: No type is defined");
        return;
      }
      Uri uri = result.second;
      if (null == uri) {
        Analytics.trackError(requireContext(), "Selfiecam: No picture created");
        return;
      }

      if (PICTURE_TYPE_SHARE.equals(type)) {
        // Demo tones skip the video board option and go straight to the system share flow.
        if (getTone().isDemo()) {
          shareVia(uri);
        } else {
          FragmentManager fm = getChildFragmentManager();
          // The dialog reports the user's choice back through onShareOptionSelected.
          Fragment dialog = ShareOptionsDialog.FACTORY.newInstance(uri, mShareText);
          fm.beginTransaction().add(dialog, SHARE_OPTION_DIALOG_TAG)
              .commit();
        }
      } else if (PICTURE_TYPE_SAVE.equals(type)) {
        // A null result from the gallery insert is shown as the generic error snackbar.
        mResult = MediaFiles.INSTANCE.insertIntoGallery(activity, uri, "", mSelfieCam == null ? null : mSelfieCam.getShareText());
        displayPictureSavedMessage(mResult);
      }
    };
  }

  // returns true when all permissions are granted, otherwise requests them
  private boolean checkShouldShowPermissionsFragment(String[] permissions, boolean requestDirectly) {
    // Throws if detached, because permission checks need an activity.
    Activity activity = getActivity();
    if (activity == null) {
      throw new IllegalStateException("Not attached to activity");
    }
    boolean granted = true;
    // Grants are ANDed, so a single missing permission makes granted false and the whole array is
    // requested.
    for (String permission : permissions) {
      granted = granted
              && activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    if (!granted) {
      // The direct path goes through this fragment's own request; the other path hands the request
      // to the base class's permission controller.
      if (requestDirectly) {
        requestPermissions(permissions, REQUEST_PERMISSIONS);
      } else {
        getPermissionController().requestPermissions(permissions);
      }
      return false;
    }
    return true;
  }

  private void displayPictureSavedMessage(@Nullable Uri uri) {
    // A null uri means the gallery insert failed; otherwise the snackbar action opens the saved
    // picture.
    if (null == uri) {
      Snackbar.make(mRootContainer, getString(StringRes.cue_generic_error_message), Snackbar.LENGTH_SHORT)
              .show();
    } else {
      Snackbar.make(mRootContainer, getString(StringRes.selfie_cam_open_saved_message), Snackbar.LENGTH_LONG)
              .setAction(StringRes.selfie_cam_open_saved_picture, v -> MediaFiles.INSTANCE.viewPicture(mRootContainer.getContext(), uri))
              .show();
    }
  }

  private void displayPictureSentToVideoBoardMessage() {
    Snackbar.make(mRootContainer, getString(StringRes.selfie_cam_share_to_video_board_message), Snackbar.LENGTH_LONG)
            .show();
  }


  @Keep
  public static final CUESelfieCamFragment newInstance(@NonNull CUETone tone) {
    return Companion.newInstance(tone);
  }

  @Override
  protected boolean isToneRequired() {
    return true;
  }

  @Override
  protected int getCameraType() {
    return 1;
  }

  @Override
  protected boolean isCaptureEnabled() {
    return true;
  }

  @Override
  protected boolean hasAutoFocus() {
    return true;
  }

  @Override
  public boolean isRunning() {
    return false;
  }

  @Override
  protected void onCUEDataUpdate(@NonNull CUEData cueData) {
    super.onCUEDataUpdate(cueData);
    CUEServices services = cueData.getServices();
    List<SelfieCam> selfieCamList = services == null ? null : services.getSelfieCams();
    if (null == selfieCamList) return;
    if (!checkShouldShowPermissionsFragment(BaseCameraFragment.CAPTURE_PERMISSIONS, false)) return;

    mShareText = cueData.getShareToVideoboardText();

    CUETone tone = getTone();
    String trigger = tone.getTrigger();

    // Only the first selfie cam that the tone triggers is started; later matches are ignored.
    for (SelfieCam selfieCam : selfieCamList) {
      if (TriggerFilter.INSTANCE.isToneTriggered(selfieCam, tone)) {
        long latencyOffset = TriggerFilter.getTriggerOffset(selfieCam, trigger, tone.getDetectionLatency());
        // Computes the wall-clock time the count down ends: the detection time moved back by the
        // trigger latency offset, plus the selfie cam duration. For example, timestamp 10000,
        // offset 500 and duration 8000 give 17500.
        long adjustedTimestamp = tone.getTimestamp() - latencyOffset + selfieCam.getDuration();
        startSelfieCam(selfieCam, adjustedTimestamp);
        break;
      }
    }
  }

  @NonNull
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Keeps the root view as the anchor for every snackbar.
    View view = inflater.inflate(LayoutIds.cue_fragment_selfie_cam, container, false);

    mRootContainer = view;

    mCameraLayout = view.findViewById(IdRes.selfie_cam_camera_layout);
    mTitleView = view.findViewById(IdRes.selfie_cam_title_view);
    cameraView = view.findViewById(IdRes.cue_texture_view);
    mCountDownView = view.findViewById(IdRes.selfie_cam_count_down_view);
    mBottomImageView = view.findViewById(IdRes.selfie_cam_bottom_image_view);

    mFiltersStub = view.findViewById(IdRes.selfie_cam_filters_stub);

    filterImage = view.findViewById(IdRes.selfie_cam_filters_image);
    selfieImage = view.findViewById(IdRes.selfie_cam_image);
    shutterView = view.findViewById(IdRes.selfie_cam_shutter_view);

    // set the scale type of the bottom image
    mBottomImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

    cameraView.setAspectRatio(CAMERA_ASPECT_RATIO_WIDTH, CAMERA_ASPECT_RATIO_HEIGHT);
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The view model is scoped to this fragment, so its photo, upload and name results belong to
    // this screen.
    mSelfieCamViewModel = new ViewModelProvider(this).get(MediaViewModel.class);
    LiveDataUtils.reObserve(mSelfieCamViewModel.getSampleResult(), this, mPhotoObserver);
    LiveDataUtils.reObserve(mSelfieCamViewModel.getUploadResult(), this, mPictureObserver);
    LiveDataUtils.reObserve(mSelfieCamViewModel.getNameResult(), this, mShareObserver);
  }

  /**
   * Leaving the screen cancels a running or pending count down, so no photo is taken while the
   * fragment is stopped.
   */
  @Override
  public void onStop() {
    // reset timer
    resetCountDown();
    // remember that the screen was left
    mLeftToShare = true;
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Checks the permissions again on each resume, because they may have been revoked while the
    // app was in the background.
    checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false);
    // proceed forwarding
    if (mLeftToShare && mForwardingEnabled && null != mSelfieCam) {
      forwardTo();
    }
    // Cleared on every resume, so only a stop that follows the share can trigger forwarding.
    mLeftToShare = false;
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // The listener is kept only when the host activity implements it; every later call checks it
    // for null.
    if (context instanceof SelfieCamListener) {
      mListener = (SelfieCamListener) context;
    }
  }

  @Override
  public void onDetach() {
    mListener = null;
    super.onDetach();
  }


  /**
   * Starts one selfie run: tracks analytics, tells the listener, fills the title and bottom image,
   * starts capture, builds the filter adapter and schedules the count down so it ends at endTime.
   */
  private void startSelfieCam(@NonNull SelfieCam selfieCam, long endTime) {
    mSelfieCam = selfieCam;

    String eventName = getTone().isDemo() ? "selfie_cam_demo" : "selfie_cam";
    Analytics.trackEvent(requireContext(), new AnalyticsEvent.Builder(eventName)
            .addParam("trigger", getTone().getTrigger())
            .build());
    if (null != mListener) {
      mListener.onSelfieCamStarted(getTone());
    }

    // Cancels any earlier count down or pending start, so two runs never overlap.
    resetCountDown();

    if (DEBUG) {
      Log.i(TAG, "Start SelfieCam: " + selfieCam.getService().getId());
    }

    mTitleView.setText(selfieCam.getTitleText());
    String bottomImageUrl = selfieCam.getBottomImageUrl();
    // An empty URL clears the bottom image. A name that resolves to a bundled resource id greater
    // than 0 is loaded locally, and anything else is loaded as a URI.
    if (TextUtils.isEmpty(bottomImageUrl)) {
      mBottomImageView.setActualImageResource(0);
    } else {
      int resId = CUEResourcesUtils.INSTANCE.getResourceId(requireContext(), bottomImageUrl);
      if (resId > 0) {
        mBottomImageView.setActualImageResource(resId);
      } else {
        mBottomImageView.setImageURI(bottomImageUrl);
      }
    }

    CameraController cameraController = getCameraController();
    cameraController.startCapture();

    Context context = requireContext();
    View.OnClickListener filterClickListener = v -> {
      int position = filtersList.getChildAdapterPosition(v);
      if (DEBUG) {
        Log.d(TAG, "position=" + position);
        Log.d(TAG, "title=" + filtersAdapter.getFilterName(position));
      }
      scrollToFilterPosition(v, true);
    };
    // The adapter is created here, before the filter layout exists, because inflateFiltersLayout
    // attaches it later.
    filtersAdapter = new FiltersAdapter(context, selfieCam, filterClickListener);

    // Shows the remaining time at once, before the delayed timer starts ticking.
    long millisLeft = endTime - System.currentTimeMillis();
    mCountDownView.setText(Companion.formatSeconds(millisLeft));
    mCountDownView.setVisibility(View.VISIBLE);

    // Recomputes the remaining time after the delay, so the delay is taken from the count down
    // rather than added to it. For example, endTime 8000 ms ahead with a 3000 ms delay starts the
    // timer with about 5000 ms.
    mMainHandler.postDelayed(() -> {
      long leftNow = endTime - System.currentTimeMillis();
      startCountDown(leftNow);
    }, selfieCam.getDelay());
  }

  /**
   * Replaces any running timer; at the end it hides the count down and captures off the main
   * thread.
   */
  private void startCountDown(long duration) {
    resetCountDown();

    mCountDownView.setVisibility(View.VISIBLE);
    mCountDownTimer = new CountDownTimer(duration, COUNT_DOWN_INTERVAL) {
      @Override
      public void onTick(long millisUntilFinished) {
        mCountDownView.setText(Companion.formatSeconds(millisUntilFinished));
      }

      @Override
      public void onFinish() {
        mCountDownView.setVisibility(View.GONE);

        // take the picture on the executor thread
        Executor diskIO = AppExecutors.getInstance().getDiskIO();
        // takePicture skips the capture if a photo is already held.
        diskIO.execute(() -> takePicture());
      }
    }.start();
  }

  /**
   * The handler is cleared as well, because a delayed startCountDown could otherwise start a timer
   * after a reset.
   */
  private void resetCountDown() {
    if (null != mCountDownTimer) {
      mCountDownTimer.cancel();
    }
    mCountDownTimer = null;
    // a count down that is still waiting for its delay is cancelled too
    mMainHandler.removeCallbacksAndMessages(null);
    mCountDownView.setVisibility(View.GONE);
  }

  /**
   * Asks the snap helper how far the view is from its snapped position and scrolls by that
   * distance, so a tapped filter centers just as a flung one does.
   */
  final void scrollToFilterPosition(View view, boolean animated) {
    RecyclerView.LayoutManager layoutManager = filtersList.getLayoutManager();
    if (null == layoutManager) return;

    int[] distance = filtersSnapHelper.calculateDistanceToFinalSnap(layoutManager, view);
    if (null == distance) return;

    if (animated) {
      filtersList.smoothScrollBy(distance[0], distance[1]);
    } else {
      filtersList.scrollBy(distance[0], distance[1]);
    }
  }

  /**
   * Inflates the filter editing layout once, wires its buttons, and sets up the endless snapping
   * filter list at its start position.
   */
  private void inflateFiltersLayout() {
    if (!isAdded()) return;
    // Guards against a second inflate, because a ViewStub can be inflated only once.
    if (null != mFiltersLayout) return;

    Context context = requireContext();

    mFiltersLayout = mFiltersStub.inflate();
    // Starts fully transparent; transitToEditMode fades it in.
    mFiltersLayout.setAlpha(0f);

    filtersList = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_recycler_view);
    View.OnClickListener listener;

    listener = v -> savePicture();
    View saveIcon = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_save_icon);
    saveIcon.setOnClickListener(listener);
    View saveText = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_save_text);
    saveText.setOnClickListener(listener);

    listener = v -> retakePhoto();
    View retakeIcon = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_retake_icon);
    retakeIcon.setOnClickListener(listener);
    View retakeText = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_retake_text);
    retakeText.setOnClickListener(listener);

    listener = v -> sharePicture();
    View shareButton = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_share_button);
    shareButton.setOnClickListener(listener);

    filterLayoutControls.add(saveIcon);
    filterLayoutControls.add(saveText);
    filterLayoutControls.add(retakeIcon);
    filterLayoutControls.add(retakeText);
    filterLayoutControls.add(shareButton);

    final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context,
            RecyclerView.HORIZONTAL, false);
    filtersList.setLayoutManager(layoutManager);
    filtersSnapHelper = new LinearSnapHelper();
    filtersSnapHelper.attachToRecyclerView(filtersList);
    // filtersAdapter must already exist from startSelfieCam.
    filtersList.setAdapter(filtersAdapter);

    // scroll to center filter
    int startPosition = filtersAdapter.getStartPosition();
    // Jumps to the start position computed by the adapter, without animation.
    filtersList.scrollToPosition(startPosition);

    ViewTreeObserver observer = filtersList.getViewTreeObserver();
    observer.addOnGlobalLayoutListener(new FilterScrollLayoutListener(layoutManager,
            startPosition,
            this,
            observer));

    // On every scroll the snapped child's position selects the filter; onFilterSelected drops
    // repeats, so this costs little while scrolling.
    filtersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        View snapView = filtersSnapHelper.findSnapView(layoutManager);
        if (null == snapView) return;
        int position = filtersList.getChildLayoutPosition(snapView);
        CUESelfieCamFragment.this.onFilterSelected(position);
      }
    });
  }

  /**
   * Shows the filter overlay for the position over the photo. An empty or null source (the
   * no-filter entry) hides it; otherwise it uses a bundled resource when one exists, or else the
   * URI.
   */
  private void onFilterSelected(int position) {
    String source = filtersAdapter.getFilter(position).getUrl();
    // skip if the filter source did not change
    if (null != mLastUsedSource && mLastUsedSource.equals(source)) return;

    SimpleDraweeView imageView = this.filterImage;
    if (TextUtils.isEmpty(source)) {
      imageView.setActualImageResource(0);
      imageView.setVisibility(View.GONE);
    } else {
      int resourceId = CUEResourcesUtils.INSTANCE.getResourceId(requireContext(), source);
      if (resourceId > 0) {
        imageView.setActualImageResource(resourceId);
      } else {
        imageView.setImageURI(source);
      }
      imageView.setVisibility(View.VISIBLE);
    }

    mLastUsedSource = source;
  }

  private void retakePhoto() {
    for (View v : filterLayoutControls) v.setEnabled(false);
    // Clearing the photo lets takePicture capture again when the retake count down ends.
    selfiePhoto = null;
    selfieImage.setVisibility(View.GONE);
    cameraView.setVisibility(View.VISIBLE);

    CameraController cameraController = getCameraController();
    cameraController.openCamera(requireContext(), getCameraType(), isCaptureEnabled(), hasRecorder());

    int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
    SurfaceTexture surfaceTexture = cameraView.getSurfaceTexture();
    // Without a surface texture the retake stops here: no preview and no count down, and the
    // controls stay disabled.
    if (null == surfaceTexture) return;
    cameraController.startPreview(surfaceTexture,
            cameraView.getWidth(), cameraView.getHeight(), rotation, true);
    cameraController.startCapture();

    // A retake waits a fixed five seconds instead of using the tone's timing.
    startCountDown(RETAKE_PREPARE_DURATION);
  }

  /**
   * Runs on the disk executor; the result arrives through onShutter and onPictureTaken.
   */
  private void takePicture() {
    if (null == selfiePhoto) {
      getCameraController().capturePhoto(this);
    }
  }

  private void sharePicture() {
    MediaFiles.SelfieCamPhoto image = selfiePhoto;
    if (null != image) {
      // Uploads the held photo with the current filter; mPictureObserver receives the result
      // tagged "share".
      mSelfieCamViewModel.upload(PICTURE_TYPE_SHARE, image.getUri(), mLastUsedSource, image.getRotation());
    } else if (DEBUG) {
      Log.w(TAG, "Photo is not ready");
    }
  }

  @Override
  public void onShareOptionSelected(int option, @NonNull final Uri picture) {
    // Option 0 sends the picture to the video board for this tone, option 1 shares it through
    // other apps, and any other value is ignored.
    switch (option) {
      case 0: {
        mSelfieCamViewModel.saveTo(getTone().getId(), picture);
        displayPictureSentToVideoBoardMessage();
        break;
      }
      case 1: {
        shareVia(picture);
        break;
      }
    }
  }

  /**
   * Starts the share. A null result means nothing was shared, so forwarding is not armed and the
   * listener is not told.
   */
  private void shareVia(@NonNull Uri picture) {
    Uri result = MediaFiles.INSTANCE.sharePicture(this, picture, "", mSelfieCam == null ? null : mSelfieCam.getShareText(), REQUEST_SHARE);
    if (null == result) {
      return;
    }

    // The view model reports this back as the name result, and mShareObserver then arms
    // forwarding.
    mSelfieCamViewModel.setName(mSelfieCam == null ? null : mSelfieCam.getForwardingURL());
    mResult = result;

    if (null != mListener) mListener.onSelfieCamResult(result);
  }

  private void savePicture() {
    // Asks for storage permission directly and returns; after granting, the user has to tap save
    // again.
    if (!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true)) return;

    MediaFiles.SelfieCamPhoto image = selfiePhoto;
    if (null != image) {
      mSelfieCamViewModel.upload(PICTURE_TYPE_SAVE, image.getUri(), mLastUsedSource, image.getRotation());
    } else if (DEBUG) {
      Log.w(TAG, "Photo is not ready");
    }
  }

  // called when mSelfieCamViewModel.getSampleResult() delivers a photo
  private void onPhotoReady(@NonNull MediaFiles.SelfieCamPhoto image) {
    // Ignores photos that arrive while the fragment is detached.
    FragmentActivity activity = getActivity();
    if (null == activity) return;

    if (DEBUG) {
      Log.w(TAG, "onPhotoReady " + image);
    }

    selfiePhoto = image;
    // Forces the rotation to 360 minus the capture rotation, for example 90 becomes 270.
    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(image.getUri())
            .setRotationOptions(RotationOptions.forceRotation((360 - image.getRotation()))).build();
    DraweeController controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(imageRequest)
            .setControllerListener(new BaseControllerListener<ImageInfo>() {
              @Override
              public void onFinalImageSet(String id,
                            @Nullable ImageInfo imageInfo,
                            @Nullable Animatable animatable) {
                // Editing begins only once the image is shown, so the camera view is not hidden
                // before the photo is visible.
                transitToEditMode();
              }
            })
            .build();
    selfieImage.setVisibility(View.VISIBLE);
    selfieImage.setController(controller);
    // Mirrors the photo horizontally, as a front camera preview appears.
    selfieImage.setScaleX(-1);
    // Enables the controls again after retakePhoto disabled them.
    for (View v : filterLayoutControls) v.setEnabled(true);
  }

  private void transitToEditMode() {
    if (DEBUG) {
      Log.w(TAG, "transitToEditMode");
    }
    cameraView.setVisibility(View.GONE);
    // After a retake the filter layout already exists, so hiding the camera view is enough.
    if (null != mFiltersLayout) return;

    // Slides the camera area up by the title height. When that ends, it hides the title and bottom
    // image and resets the translation, so the layout itself takes up the space, then inflates and
    // fades in the filters.
    int height = mTitleView.getHeight();
    mCameraLayout.animate()
            .translationY(-height)
            .setDuration(TRANSITION_DURATION)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                // The animation may end after the fragment is removed; the views must not be
                // changed then.
                if (!isAdded()) return;
                mBottomImageView.setVisibility(View.GONE);
                mTitleView.setVisibility(View.GONE);
                mCameraLayout.setTranslationY(0f);
                inflateFiltersLayout();
                if (null == mFiltersLayout) return;
                mFiltersLayout.animate()
                        .alpha(1f)
                        .setDuration(TRANSITION_DURATION)
                        .setListener(new CameraStopAnimationListener(CUESelfieCamFragment.this))
                        .start();
              }
            })
            .start();
    // Runs in parallel with the slide, fading out the bottom image.
    mBottomImageView.animate()
            .alpha(0)
            .setDuration(TRANSITION_DURATION)
            .start();
  }

  private void forwardTo() {
    if (null == mSelfieCam) return;
    // Disarmed before the URL checks, so forwarding runs at most once per share.
    mForwardingEnabled = false;
    String forwardingURL = mSelfieCam.getForwardingURL();
    if (null == forwardingURL) return;
    if (TextUtils.isEmpty(forwardingURL)) return;

    String title = mSelfieCam.getForwardingTitle();
    String body = mSelfieCam.getForwardingBody();
    // A title or body shows a confirmation dialog first; with neither, the URL opens at once.
    if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(body)) {
      new AlertDialog.Builder(requireContext())
              .setTitle(title)
              .setMessage(body)
              .setPositiveButton(StringRes.selfie_cam_forwarding_dialog_open,
                      (dialog, which) -> MediaFiles.INSTANCE.openUrl(requireContext(), forwardingURL))
              .show();
    } else {
      MediaFiles.INSTANCE.openUrl(requireContext(), forwardingURL);
    }
  }

  // callback for getCameraController().capturePhoto
  @Override
  public void onPictureTaken(@NonNull byte[] data, int rotation) {
    if (DEBUG) {
      Log.i(TAG, "onPictureTaken: rotation=" + rotation);
    }
    // Hands the bytes to the view model; the processed photo returns through mPhotoObserver to
    // onPhotoReady.
    mSelfieCamViewModel.addSample(data, rotation);
  }

  /**
   * Flashes a full shutter overlay from opaque to transparent over one second, then hides it.
   */
  @Override
  public void onShutter() {
    if (DEBUG) {
      Log.i(TAG, "onShutter");
    }
    shutterView.setVisibility(View.VISIBLE);
    shutterView.setAlpha(1f);
    shutterView.animate()
            .alpha(0f)
            .withLayer()
            .setDuration(SHUTTER_ANIMATION_DURATION)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                shutterView.setVisibility(View.GONE);
              }
            });
  }

  /**
   * Always consumes back and leaves the whole flow instead of a single step.
   */
  @Override
  public boolean onBackPressed() {
    goBack();
    return true;
  }

  private void goBack() {
    FragmentManager fm = getParentFragmentManager();
    // Requires at least one back stack entry; popping the first entry inclusively removes every
    // entry on the stack.
    FragmentManager.BackStackEntry e = fm.getBackStackEntryAt(0);
    fm.popBackStack(e.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    // Runs the pop at once, so the fragment is gone before control returns.
    fm.executePendingTransactions();
  }
}
