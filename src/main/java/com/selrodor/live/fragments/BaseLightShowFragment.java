/*
 * Plays CUE light shows using the screen, camera LED, speaker and vibrator. A received tone is
 * stored, then checked against CUE data, permissions and a subclass hook before LightShowViewModel
 * is asked to play it. The view model emits show events that processRequest sends by type code to
 * one handler each. Its flash-on LiveData reports start and end, which set mIsLightShowRunning and
 * notify the LightShowListener. A sound that cannot play yet is parked by URL until its prefetched
 * resource loads. Observers are wired in onActivityCreated and views found in onViewCreated, so
 * the handlers rely on both having run.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.BoolRes;
import com.selrodor.live.ColorResources;
import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.LightShowListener;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.repository.CUEResourceRepository;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.content.HelpContent;
import com.selrodor.live.utils.content.LightShowUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;
import com.selrodor.live.viewmodel.lightshow.ColorEvent;
import com.selrodor.live.viewmodel.lightshow.ExtensionEvent;
import com.selrodor.live.viewmodel.lightshow.FadeEvent;
import com.selrodor.live.viewmodel.lightshow.LightShowViewModel;
import com.selrodor.live.viewmodel.lightshow.PlaybackEvent;
import com.selrodor.live.viewmodel.lightshow.ResetEvent;
import com.selrodor.live.viewmodel.lightshow.ShowEvent;
import com.selrodor.live.viewmodel.lightshow.SoundEvent;
import com.selrodor.live.viewmodel.lightshow.TextEvent;
import com.selrodor.live.viewmodel.lightshow.ToggleEvent;
import com.selrodor.live.viewmodel.lightshow.UriEvent;
import com.selrodor.live.viewmodel.lightshow.UrlEvent;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

@Keep
public class BaseLightShowFragment extends BaseCameraFragment {

  private static final String TAG = "BaseLightShowFragment";
  private static final boolean DEBUG = false;

  private CUEToneViewModel mToneViewModel;
  private LightShowViewModel mLightShowViewModel;
  private MediaPlayer mMediaPlayer;

  private LightShowListener mListener;

  /**
   * The tone of the show being started or run. Each triggerTone call replaces it, and
   * releaseLightShow and clearTone clear it.
   */
  private CUETone mTone = null;
  /**
   * Only the start, end and cancel paths and releaseLightShow change this; start, end and cancel
   * guard against repeats. gotTrigger ignores new tones while it is true.
   */
  private boolean mIsLightShowRunning = false;
  /**
   * Starts as the resource primary color and becomes the theme color on each CUE data update. It
   * is what the background returns to after a show.
   */
  private int mPrimaryColor;
  private View mRootView, mCameraOverlay, mLightShowBackground;
  private SimpleDraweeView mLightShowImageForeground;

  /**
   * Play requests whose player could not be created, keyed by URL; a later request for the same
   * URL replaces the earlier entry.
   */
  private final Map<String, SoundEvent> mDelayedPlayback = new HashMap<>();

  /**
   * Each non-null shows map replays the stored tone through triggerTone, so a tone can get another
   * chance once shows load. checkPermissions may request missing permissions as a side effect of
   * this check.
   */
  private final Observer<Map<String, LightShow>> mLightShowsObserver = shows -> {
    if (shows == null) return;

    CUETone tone = getTone();

    if (checkPermissions() && tone != null && !TextUtils.isEmpty(tone.getTrigger())) {
      triggerTone(tone);
    }
  };

  /**
   * Replays a parked sound once the prefetched resource for its URL reports loaded. Only resources
   * of type "raw" start playback; any other type leaves the entry parked.
   */
  private final Observer<CUEResourceRepository.CUEResource> mLightShowsAudioObserver = audio -> {
    // Do nothing if resource is not prepared
    if (audio == null || !audio.isLoaded())return;

    final String url = audio.getUrl();
    final String type =  audio.getType();
    final SoundEvent delayedPlayback = mDelayedPlayback.get(url);

    // Play the delayed playback if found
    if (delayedPlayback != null && "raw".equals(type))  {
      playMedia(requireContext(), delayedPlayback.url, delayedPlayback.volume,
              delayedPlayback.startTime);
      mDelayedPlayback.remove(url);
    }
  };

  @Keep
  public static BaseLightShowFragment newInstance() {
    return new BaseLightShowFragment();
  }

  /**
   * Whether a Light Show is currently running
   */
  @Override
  public boolean isRunning() {
    return mIsLightShowRunning;
  }

  /**
   * Section passed when playing a tone; none by default
   */
  protected String getSection() {
    return null;
  }
  
  /**
   * Stops an actively running Light Show
   */
  protected void onLightShowCanceled() {

    // The guard makes cancel a no-op when nothing runs, so stopping an idle fragment neither
    // resets views nor notifies the listener.
    if (!mIsLightShowRunning) return;

    // Release resources
    releaseLightShow();

    mIsLightShowRunning = false;

    // Update the view listener
    if (mListener != null)
      mListener.onLightShowCanceled();

  }

  /**
   * Cancels the running Light Show when the fragment stops
   */
  @Override
  public void onStop() {
    // A show never continues past onStop; it is cancelled before the base class stops.
    onLightShowCanceled();

    super.onStop();
  }

  /**
   * Called when a tone has started a Light Show; sub-classes may override it
   *
   * @param tone Light Show trigger
   */
  protected void onToneHandled(CUETone tone) {
    // Do nothing, implemented by sub-classes
  }

  /**
   * Overridden by sub-classes to validate the creation of a Light Show from a specific CUE
   *
   * @param cueData      Current CUE data resource
   * @param triggerEvent CUE event ID
   * @return A boolean indicating if the show is possible based on the trigger and/or CUE data
   */
  @SuppressWarnings("WeakerAccess")
  boolean possibleLightShowByTone(CUEData cueData, String triggerEvent) {
    return true;
  }

  /**
   * Tries to start the Light Show for the given tone
   *
   * @param tone Received tone
   */
  private void gotTrigger(CUETone tone) {
    // Bail out if the Fragment is not added
    if (!isAdded()) {
      return;
    }

    // Do not process when the LightShow is running
    if (mIsLightShowRunning) return;

    CUEDataViewModel viewModel = getCueDataViewModel();
    if (viewModel == null) return;

    // Only the current value is read. If CUE data has not loaded yet, the tone is not played here,
    // though mLightShowsObserver may retry it when shows arrive.
    CUEData cueData = viewModel.getCueData().getValue();

    // Bail out if the CUE data is not available
    if (cueData == null) return;

    // The current trigger is disqualified for this CUE
    if (!possibleLightShowByTone(cueData, tone.getTrigger())) return;

    // Try to launch the playlist
    boolean playTone = mLightShowViewModel.playTone(cueData, tone, getSection());

    // Only tones the view model accepted reach onToneHandled.
    if (!playTone) return;

    // Notify implementations
    onToneHandled(tone);
  }

  @Override
  protected boolean isToneRequired() {
    return false;
  }

  @Override
  protected int getCameraType() {
    return -1;
  }

  /**
   * Dispatches a Light Show event to its handler
   *
   * @return true if the event type was handled
   */
  protected boolean processRequest(ShowEvent request) {

    // Each code is cast to one event subclass, so the view model must build the matching class for
    // that code or a ClassCastException follows. Unknown codes return false, which leaves them to
    // an overriding subclass.
    int eventType = request.type;

    switch (eventType) {
      case 1: {
        processTorchRequest((ToggleEvent) request);
        return true;
      }

      case 2: {
        processStrobeRequest((PlaybackEvent) request);
        return true;
      }

      case 3: {
        processToneRequest((ExtensionEvent) request);
        return true;
      }

      case 4: {
        processTriggerRequest((TextEvent) request);
        return true;
      }

      case 5: {
        processVibrateRequest((ResetEvent) request);
        return true;
      }

      case 6: {
        processLinkRequest((UriEvent) request);
        return true;
      }

      case 7: {
        processColorRequest((ColorEvent) request);
        return true;
      }

      case 8: {
        processImageRequest((FadeEvent) request);
        return true;
      }

      case 9: {
        processPlayRequest((SoundEvent) request);
        return true;
      }

      case 10: {
        processPrefetchRequest((UrlEvent) request);
        return true;
      }

      default: {
        return false;
      }
    }
  }
  
  protected LightShow getLightShow() {
    return mLightShowViewModel.getCurrentShow();
  }

  /**
   * Whether the Light Show views are kept hidden
   */
  protected boolean isUiBlocked() {
    return false;
  }

  @Override
  protected CUETone getTone() {
    return mTone;
  }

  @Override
  public void clearTone() {
    super.clearTone();
    mTone = null;
  }

  /**
   * Cancels an execution of Light Show immediately
   */
  protected void releaseLightShow() {
    // Stop current trigger: a released show no longer runs
    mTone = null;
    mIsLightShowRunning = false;

    // Stop resources; a parked sound belongs to the released show
    mLightShowViewModel.stopShow();
    mDelayedPlayback.clear();
    // The player is released after the show is stopped, and playMedia releases it again before any
    // new track.
    releaseMediaPlayer();

    // Reset views
    getCameraController().reset();
    mLightShowBackground.setBackgroundColor(mPrimaryColor);
    mLightShowImageForeground.setImageResource(0);

    // Tone listening resumes last, once the player, camera and views are back at rest.
    startToneListening();
  }

  /**
   * Stores the received tone and tries to start its Light Show
   *
   * @param tone Received tone
   */
  public void triggerTone(CUETone tone) {
    // mTone is replaced before gotTrigger runs. So even a tone ignored because a show is running
    // becomes the value getTone returns and the one reported to the listener when a show starts.
    this.mTone = tone;
    gotTrigger(tone);
  }

  private MediaPlayer playMedia(final Context context, final String url, final float volume,
          final long startTime) {
    // At most one player exists: the previous one is always released first, even if the new track
    // then fails to start.
    releaseMediaPlayer();

    // When playTrack returns null, that null is stored and returned, and processPlayRequest then
    // parks the request.
    mMediaPlayer = LightShowUtils.playTrack(context, url, volume, startTime);
    return mMediaPlayer;
  }

  /**
   * Processes the instructions provided by Light Show API to execute a Color effect on the screen
   */
  private void processColorRequest(ColorEvent event) {
    // Checks if the LightShow UI is blocked, if it isn't then it will show up
    if (!isUiBlocked()) mLightShowBackground.setVisibility(View.VISIBLE);

    // Update the UI to display the proposed color
    LightShowUtils.animateBackground(mLightShowBackground, event.color, mPrimaryColor,
            event.repeat);
  }

  /**
   * Processes the instructions provided by Light Show API to execute a Flash On/Off effect on the
   * smartphone's Camera Led
   */
  private void processTorchRequest(ToggleEvent event) {
    // The camera controller comes from the base fragment; torch and strobe events both drive it.
    CameraController ctl = getCameraController();
    Long duration = event.duration;

    // With a duration the timed controller calls are used, and the Long is unboxed only after this
    // null check. A null duration uses the untimed on and off calls.
    if (duration != null) {
      if (event.on) ctl.turnOnTorchFor(duration);
      else ctl.turnOffTorchFor(duration);

    } else {
      if (event.on) ctl.turnOnTorch();
      else ctl.turnOffTorch();
    }
  }

  /**
   * Processes the instructions provided by Light Show API to show an image or animate the
   * image view
   */
  private void processImageRequest(FadeEvent event) {
    // The image view is made visible unless a subclass blocks the UI, even when the event carries
    // neither an image nor an animation.
    if (!isUiBlocked()) mLightShowImageForeground.setVisibility(View.VISIBLE);

    String uri = event.section;

    // For this event type the image URI arrives in event.section. Without one, only an animation,
    // if given, is applied to the image already shown.
    if (uri != null) {
      LightShowUtils.setImage(mLightShowImageForeground, uri, event.animation, event.fadeIn);
    } else {
      Animation animation = event.animation;
      if (animation != null) {
        LightShowUtils.animateVisibility(mLightShowImageForeground, animation, event.fadeIn);
      }
    }
  }

  /**
   * Processes the instructions provided by Light Show API to execute a Link action
   */
  private void processLinkRequest(UriEvent event) {
    // Stream links open a dialog built with the current show. Other links go to whichever activity
    // handles ACTION_VIEW for the URI, and startActivity throws ActivityNotFoundException if none
    // does.
    if (event.stream) {

      // Get the current Light Show
      LightShow lightShow = getLightShow();
      
      LightShowUtils.buildAlertDialog(requireContext(), event.uri, lightShow);

    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW, event.uri);
      requireContext().startActivity(intent);
    }
  }

  /**
   * Processes the instructions provided by Light Show API to execute a Play Sound action; when
   * the sound can't be played yet it is kept until its resource is loaded
   */
  private void processPlayRequest(SoundEvent request) {
    final MediaPlayer mediaPlayer =
            playMedia(requireContext(), request.url, request.volume, request.startTime);

    // A null player means the track did not start. The request waits in mDelayedPlayback until
    // mLightShowsAudioObserver sees its resource loaded.
    if (mediaPlayer == null) {
      mDelayedPlayback.put(request.url, request);
    }
  }

  /**
   * Processes the instructions provided by Light Show API to execute a Prefetch action for the
   * Resource URL that is provided
   */
  private void processPrefetchRequest(UrlEvent request) {
    // The prefetched resource comes back through getPrefetchResource, which
    // mLightShowsAudioObserver watches to release parked sounds.
    getCueDataViewModel().prefetchResource(request.url);
  }

  /**
   * Process the instructions provided by Light Show API, in order to activate the Strobe Effect on
   * the Led light of the device
   */
  private void processStrobeRequest(PlaybackEvent request) {

    // Get the camera controller instance
    CameraController ctl = getCameraController();

    // Set the strobe pace, if specified
    Integer period = request.period;

    // Period and on/off are independent. An event with only a period retunes the strobe without
    // starting or stopping it, and a null enabled flag never changes its state.
    if (period != null) {
      ctl.setStrobePeriod(period);
    }

    // Launch the strobe effect
    if (request.enabled != null) {
      Integer phase = request.phase;
      // A null phase means no delay. The stop time adds the delay to the duration, so the strobe
      // lasts the full duration after it starts: phase 200 and duration 1000 give startStrobe(200)
      // and stopStrobeAt(1200).
      final long delay = (phase != null) ? phase : 0;

      if (request.enabled) {
        ctl.startStrobe(delay);

        Long duration = request.duration;

        if (duration != null) {
          ctl.stopStrobeAt(duration + delay);
        }
      } else {
        // Stopping ignores any phase and duration the event carries.
        ctl.stopStrobe();
      }
    }
  }

  /**
   * Passes the tone of a Light Show event to the tone view model
   */
  private void processToneRequest(ExtensionEvent request) {
    // Tone events are handed to the tone view model built in onActivityCreated; they are not
    // played by this fragment.
    mToneViewModel.processToneFromLightShow(request.extension);
  }

  /**
   * Passes the trigger of a Light Show event to the tone view model
   */
  private void processTriggerRequest(TextEvent request) {
    mToneViewModel.processTriggerFromLightShow(request.text);
  }

  /**
   * Processes the instructions provided by Light Show API to vibrate the device
   */
  private void processVibrateRequest(ResetEvent request) {
    // The event carries no parameters that are used; every vibrate request produces the same
    // vibration.
    LightShowUtils.vibrate(requireContext());
  }

  private void releaseMediaPlayer() {
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      // Nulling the field keeps a later release or playMedia call from touching a released player.
      mMediaPlayer = null;
    }
  }

  /**
   * Called when a Light Show starts
   */
  protected void onLightShowStarted(LightShow show) {
    // Bail out if the Light Show is already running
    if (mIsLightShowRunning) return;
    // Keep track of the current tone
    final CUETone tone = getTone();

    // Update the state
    mIsLightShowRunning = true;

    // Notify the listener
    if (mListener != null)
      mListener.onLightShowStarted(tone);

    Context context = requireContext();
    // The tone read before the state change is used, and demo tones are tracked under a separate
    // analytics event name.
    String eventName = tone.isDemo() ? "light_show_demo" : "light_show";

    // Report analytics
    Analytics.trackEvent(context, new AnalyticsEvent.Builder(eventName)
            .addParam("trigger", tone.getTrigger())
            .build());

  }

  /**
   * Called when a running Light Show ends
   */
  protected void onLightShowEnded(LightShow show) {

    // Bail out if the LightShow was already stopped
    if (!mIsLightShowRunning) return;

    // Update UI state
    mIsLightShowRunning = false;

    // Only a real change from running to ended reaches the listener. An end arriving after a
    // cancel finds the flag already false.
    if (mListener != null)
      mListener.onLightShowEnded();
  }

  /**
   * Checks the capture permissions and requests them if any is missing
   */
  protected boolean checkPermissions() {
    Context context = requireContext();
    boolean hasPermission = true;

    // The microphone permission is only checked when the microphone screen is enabled
    if (context.getResources().getBoolean(BoolRes.cue_show_microphone_screen) &&
        context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
      hasPermission = false;
    }

    // The camera permission is required whatever the microphone setting.
    if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      hasPermission = false;
    }

    // Any missing permission triggers a request for the whole CAPTURE_PERMISSIONS set and returns
    // false at once. The grant arrives later, so callers start nothing on this call.
    if (!hasPermission) {
      getPermissionController().requestPermissions(CAPTURE_PERMISSIONS);
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The listener is taken only from a host that implements LightShowListener; otherwise it stays
    // null and every notify step is skipped.
    if (context instanceof LightShowListener) {
      mListener = (LightShowListener) context;

    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Context context = requireContext();

    // Get the primary color
    mPrimaryColor = ContextCompat.getColor(context, ColorResources.cue_primary_color);

    FragmentActivity activity = requireActivity();
    // The view model is scoped to the activity, so its show state is shared with the activity's
    // other fragments and survives this fragment being recreated.
    mLightShowViewModel = ViewModelProviders.of(activity).get(LightShowViewModel.class);

    // Flash-on changes drive the running flag and are observed with the fragment as owner. Show
    // actions below use the view lifecycle owner, since their handlers touch views.
    LiveDataUtils.reObserve(mLightShowViewModel.getFlashOn(), this, new Observer<Boolean>() {
      @Override
      public void onChanged(@Nullable Boolean running) {
        if (running == null) return;

        LightShow show = mLightShowViewModel.getCurrentShow();
        // Changes arriving with no current show are ignored, so the start and end handlers always
        // get a show.
        if (show == null) return;

        if (running)
          onLightShowStarted(show);
        else
          onLightShowEnded(show);
      }
    });

    // Monitors the LightShow Action events and processes them accordingly
    LiveDataUtils.reObserve(mLightShowViewModel.getActions(), getViewLifecycleOwner(), event -> {
      if (event == null) return;
      // The handled flag is ignored, so event types with no handler are dropped without notice.
      processRequest(event);
    });

    CUEDataViewModel cueDataViewModel = getCueDataViewModel();

    LiveDataUtils.reObserve(cueDataViewModel.getLightShows(), getViewLifecycleOwner(),
            mLightShowsObserver);

    LiveDataUtils.reObserve(cueDataViewModel.getPrefetchResource(), getViewLifecycleOwner(),
            mLightShowsAudioObserver);

    // The tone view model is built with a factory carrying the CUE data view model. It is set only
    // here, so tone and trigger events rely on this method having run.
    mToneViewModel = ViewModelProviders.of(requireActivity(),
            new CUEViewModelFactory(cueDataViewModel)).get(CUEToneViewModel.class);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(LayoutIds.cue_fragment_base_light_show, container, false);
  }

  @Override
  protected void onCUEDataUpdate(CUEData cueData) {

    Context context = requireContext();
    // mRootView is used without a null check, so it must already be set by onViewCreated. The
    // overlay, by contrast, may be absent from the layout.
    super.onCUEDataUpdate(cueData);

    mPrimaryColor = HelpContent.getThemeColor(context, cueData);
    mRootView.setBackgroundColor(mPrimaryColor);

    // Every CUE data update shows the overlay and tints it with the new theme color.
    if (mCameraOverlay != null) {
      mCameraOverlay.setVisibility(View.VISIBLE);
      mCameraOverlay.setBackgroundColor(mPrimaryColor);
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mRootView = view.findViewById(IdRes.light_show_root);
    mCameraOverlay = view.findViewById(IdRes.light_show_camera_overlay);
    mLightShowBackground = view.findViewById(IdRes.light_show_color_background);
    // Only lookups happen here. The color and image handlers and releaseLightShow use the
    // background and image views without null checks, so the layout must define these ids.
    mLightShowImageForeground = view.findViewById(IdRes.light_show_image_foreground);
  }
}
