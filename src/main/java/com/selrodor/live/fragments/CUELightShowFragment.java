/*
 * Runs the light-show screen: it shows a listening banner while waiting for a tone, and hides that
 * banner when a tone or show takes over. A press on the record button runs a chain of
 * RecordTouchListener callbacks: onTouchDown, then startRecording and stopRecording, or
 * takePicture. Show events of type 11 submit a score through ScoreViewModel, and two observers
 * feed mScoreResult and mSubmitted. onLightShowEnded reads those values to open a winner form or
 * ask for a review. A bottom-sheet section selector saves the chosen section through
 * PermissionRequest. onActivityCreated must run before onStart and before any show event, because
 * both use mScoreViewModel.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.live.AnimationRes;
import com.selrodor.live.CUEController;
import com.selrodor.live.DimenRes2;
import com.selrodor.live.DrawableRes;
import com.selrodor.live.DrawableRes2;
import com.selrodor.live.IdRes;
import com.selrodor.live.InitState;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.StringRes;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.repository.ReviewController;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.content.MediaFiles;
import com.selrodor.live.utils.content.PermissionRequest;
import com.selrodor.live.view.RecordTouchListener;
import com.selrodor.live.view.SectionAdapter;
import com.selrodor.live.viewmodel.ScoreViewModel;
import com.selrodor.live.viewmodel.lightshow.IndexEvent;
import com.selrodor.live.viewmodel.lightshow.ShowEvent;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Keep
public class CUELightShowFragment extends BaseLightShowFragment
        implements RecordTouchListener.RecordCallback, CameraController.CameraControllerListener {

    private static final String TAG = "CUELightShowFragment";
    private static final boolean DEBUG = false;

    /**
     * Only storage permission is checked on touch down, before the camera is prepared.
     */
    private static final String[] SAVE_PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Camera and microphone permissions are checked only when video recording actually starts, not
     * for a still picture.
     */
    private static final String[] RECORDING_PERMISSIONS = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO };

    /**
     * Request code passed to Fragment.requestPermissions when the check is started from this
     * fragment.
     */
    private static final int REQUEST_PERMISSIONS = 4;
    /**
     * Minimum video length in milliseconds: stopRecording postpones the camera stop until this
     * much time has passed since recording began.
     */
    private static final int MIN_RECORDING_TIME = 1500;

    /**
     * Compared case-insensitively with each entry of CUEData.getVersions() in
     * setDirectionsTextView.
     */
    private static final String VERSION_UNAVAILABLE = "UNAVAILABLE";

    /**
     * True between setRecordingEnabled(true) and setRecordingEnabled(false). isUiBlocked reports
     * it, and stopRecording does nothing while it is false.
     */
    private boolean mIsRecording;

    /**
     * Wall-clock milliseconds when camera recording began; it is set only when an output file was
     * created.
     */
    private long mRecordingStartTime;

    private LottieAnimationView mRecButton;
    private View mCameraOverlay;
    private View mIconContainer;
    private SimpleDraweeView mLightShowImageBackground;
    private SimpleDraweeView mLightShowImageForeground;
    private View mLightShowColorBackground;
    private View mBanner;
    private View mInstructionsButton;

    /**
     * mInstructions stays null until the stub is first inflated, so null means the instructions
     * were never shown on the current view.
     */
    private View mInstructions;
    private ViewStub mInstructionsStub;
    /**
     * Inflated from mFormStub when a show first ends with a winning score result on the current
     * view, shown again after each later win.
     */
    private View mFormView;
    private ViewStub mFormStub;
    private EditText mFormFullname;
    private EditText mFormEmail;
    private EditText mFormPhone;
    private TextView mSubmitForm;
    private TextInputLayout mFormFullnameLayout;
    private TextInputLayout mFormEmailLayout;
    private TextInputLayout mFormPhoneLayout;
    private TextView mWinnerMessage;
    private View mContentContainer;
    private RecyclerView mSectionsList;
    private View mSectionsSelector;
    private TextView mSectionsTitle;
    private BottomSheetBehavior mSectionsBehavior;
    /**
     * Rebuilt on every sections update; until the first one it is null, and the submit button's
     * click handler dereferences it.
     */
    private SectionAdapter mSectionsAdapter;

    /**
     * Latest data from onCUEDataUpdate; while it is null, hasSectionsSelector returns false.
     */
    private CUEData mCueData;
    private TextView mLightShowDirectionsLabel;

    private ScoreViewModel mScoreViewModel;
    /**
     * Set by mWinnerObserver for winning or null results and read in onLightShowEnded; it is
     * cleared on cancel and on release.
     */
    private ScoreRepository.Results mScoreResult;
    private ReviewController mReviewController;
    private boolean mSubmitted;
    /**
     * Cleared as a show starts and set once its score is submitted; until then the observers drop
     * an earlier show's results, which LiveData hands back as they attach.
     */
    private boolean mScoreSubmitted;

    /**
     * Runs after the save animation finishes. It puts the recording-button animation back at frame
     * 0 and then removes itself, so it fires once for each showRecordingDone.
     */
    private final Animator.AnimatorListener mRecButtonAnimationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mRecButton.setAnimation(DrawableRes.cue_recording_button);
            mRecButton.setFrame(0);
            mRecButton.removeAnimatorListener(this);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * With isFadeIn true and no current tone, it shows the banner, logo, instructions button,
     * directions label and, if configured, the section selector. Any current tone, or isFadeIn
     * false, hides them all. It returns early when the fragment is not added, because
     * requireContext would throw.
     */
    private void displayListeningLabelWithFadeTime(final boolean isFadeIn) {
        if(!isAdded())
            return;
        if (getTone() != null || !isFadeIn) {
            mBanner.setVisibility(View.GONE);
            mIconContainer.setVisibility(View.GONE);
            mInstructionsButton.setVisibility(View.GONE);
            mLightShowDirectionsLabel.clearAnimation();
            mLightShowDirectionsLabel.setVisibility(View.GONE);
            setSectionSelectorVisibility(false);
        } else {
            mBanner.setVisibility(View.VISIBLE);
            mIconContainer.setVisibility(View.VISIBLE);
            mInstructionsButton.setVisibility(View.VISIBLE);
            mLightShowDirectionsLabel.setVisibility(View.VISIBLE);
            // The directions label fades in except in test mode, where it appears without
            // animation.
            if(!InitState.testMode.get()) {
                Animation fadeIn = AnimationUtils.loadAnimation(requireContext(), AnimationRes.cue_ligthshow_direction_animation);
                mLightShowDirectionsLabel.startAnimation(fadeIn);
            }
            setSectionSelectorVisibility(hasSectionsSelector());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.cue_fragment_light_show, container, false);
    }

    @SuppressLint({ "ClickableViewAccessibility" })
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentContainer = view.findViewById(IdRes.cue_ls_content_container);

        mSectionsSelector = view.findViewById(IdRes.cue_section_selector);
        mSectionsList = view.findViewById(IdRes.cue_section_selector_list);
        mSectionsBehavior = BottomSheetBehavior.from(mSectionsSelector);

        View sectionsSubmitButton = view.findViewById(IdRes.cue_section_selector_submit);
        // A negative selected position means nothing was picked. In that case the sheet just
        // collapses, and the saved section and title stay as they are.
        sectionsSubmitButton.setOnClickListener(v -> {
            final int position = mSectionsAdapter.getSelectedPosition();
            if (position >= 0) {
                String section = mSectionsAdapter.getSection(position);
                PermissionRequest.create(requireContext()).setSection(section);
                setSectionTitleText(section);
            }
            mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        mSectionsTitle = view.findViewById(IdRes.cue_section_selector_title);
        // Tapping the title toggles the sheet: any state other than expanded expands it, and
        // expanded collapses it.
        mSectionsTitle.setOnClickListener(v -> {
            if (mSectionsBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
                mSectionsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            else mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        mSectionsBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // Only the expanded and collapsed states swap the arrow icon; dragging or settling
            // states leave it unchanged.
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case  BottomSheetBehavior.STATE_EXPANDED: {
                        setSectionsSelectorState(true);
                        break;
                    }
                    case  BottomSheetBehavior.STATE_COLLAPSED: {
                        setSectionsSelectorState(false);
                        break;
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
        });

        mCameraOverlay = view.findViewById(IdRes.light_show_camera_overlay);
        mRecButton = view.findViewById(IdRes.light_show_record);
        // RecordTouchListener calls back into this fragment's RecordCallback methods (onTouchDown,
        // startRecording, stopRecording, takePicture).
        mRecButton.setOnTouchListener(new RecordTouchListener(this));

        mIconContainer = view.findViewById(IdRes.light_show_logo_container);
        mLightShowImageBackground = view.findViewById(IdRes.light_show_image_background);
        mLightShowColorBackground = view.findViewById(IdRes.light_show_color_background);
        mLightShowImageForeground = view.findViewById(IdRes.light_show_image_foreground);
        mBanner = view.findViewById(IdRes.light_show_home_banner);
        mFormStub = view.findViewById(IdRes.light_show_winner_form);
        // A recreated view has its own stubs: what was inflated from the old ones is gone with it.
        mFormView = null;
        mInstructions = null;

        mInstructionsButton = view.findViewById(IdRes.cue_ls_instructions);
        mInstructionsButton.setOnClickListener(v -> setInstructionsVisible(true));
        mInstructionsStub = view.findViewById(IdRes.cue_ls_instructions_view);
        mLightShowDirectionsLabel = view.findViewById(IdRes.light_show_directions_label);

        if (InitState.testMode.get() ) {
            LottieAnimationView logoAnimation = view.findViewById(IdRes.light_show_logo_animation);
            logoAnimation.cancelAnimation();
        }

        // The fragment starts in listening mode; a tone that already exists hides the banner at
        // once.
        displayListeningLabelWithFadeTime(true);
    }

    /**
     * The stub is inflated on the first show and reused afterwards. Hiding before any inflation
     * does nothing, so the action bar mode is left untouched.
     */
    private void setInstructionsVisible(boolean visible) {
        if (visible) {
            if (mInstructions == null) {
                mInstructions = mInstructionsStub.inflate();
            }
            mInstructionsButton.setVisibility(View.GONE);
            mInstructions.setVisibility(View.VISIBLE);
            setActionBarMode(false);
        } else if (mInstructions != null) {
            mInstructionsButton.setVisibility(View.VISIBLE);
            mInstructions.setVisibility(View.GONE);
            setActionBarMode(true);
        }
    }

    private boolean isInstructionsVisible() {
        return mInstructions != null && mInstructions.getVisibility() == View.VISIBLE;
    }

    @Keep
    public static CUELightShowFragment newInstance() {
        return new CUELightShowFragment();
    }

    /**
     * Back presses are used in priority order: close the instructions, cancel a running show,
     * collapse an open section sheet, and only then defer to the base class.
     */
    @Override
    public boolean onBackPressed() {
        if (isInstructionsVisible()) {
            setInstructionsVisible(false);
            return true;
        } else if (isRunning()) {
            onLightShowCanceled();
            return true;
        } else if (hasSectionsSelector() &&
                mSectionsBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        } else if (hasSectionsSelector() &&
                mSectionsBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return  super.onBackPressed();
    }

    /**
     * All of these must hold: data has arrived, the selector flag is on, and the services report a
     * non-null, non-empty sections array.
     */
    public boolean hasSectionsSelector() {
        return mCueData != null && mCueData.isSectionSelectorEnabled() &&
                mCueData.getServices().getSections() != null &&
                mCueData.getServices().getSections().length > 0;
    }

    @Override
    public void onShutter() {
    }

    /**
     * Returns true only when every permission is granted. Otherwise it starts a request, through
     * the fragment when fromActivity is true or through the permission controller otherwise, and
     * returns false so the caller stops. For example, CAMERA granted but RECORD_AUDIO denied gives
     * false. Throws IllegalStateException when detached.
     */
    private boolean checkShouldShowPermissionsFragment(
            @NonNull String[] permissions, final boolean fromActivity) {
        Activity activity = getActivity();
        if(activity == null)
            throw  new IllegalStateException("Not attached to activity");
        boolean permissionsGranted = true;
        for (String permission : permissions) {
            permissionsGranted = permissionsGranted
                    && activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if(!permissionsGranted) {
            if(fromActivity)
                requestPermissions(permissions, REQUEST_PERMISSIONS);
            else
                getPermissionController().requestPermissions(permissions);
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchDown() {
        // Returning false at any step reports the touch as not handled, and the UI stays in
        // listening mode.
        if(!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true))
            return false;

        if(!getCameraController().prepare()) {
            return false;
        }

        // Recording mode is entered, and tone listening stops, only after the camera has prepared
        // successfully.
        setRecordingEnabled(true);

        stopToneListening();

        mRecButton.cancelAnimation();
        mRecButton.setAnimation(DrawableRes.cue_recording_button);
        mRecButton.playAnimation();
        return true;
    }

    @Override
    public void startRecording() {
        if(!checkShouldShowPermissionsFragment(RECORDING_PERMISSIONS, true))
            return;

        File videoFile = MediaFiles.createImageFile(requireContext(), ".mp4");
        if(videoFile != null) {
            getCameraController().startRecording(videoFile);
            mRecordingStartTime = System.currentTimeMillis();
        }
    }

    /**
     * The camera controller returns the saved file's URI; that path is scanned so the video
     * appears in media listings.
     */
    private void stopCameraRecording() {
        Uri videoUri = getCameraController().stopRecording();
        if(videoUri != null)
            MediaFiles.scanMediaFile(requireContext(),
                    videoUri.getPath());
    }

    @Override
    public void stopRecording() {
        if (!mIsRecording) {
            return;
        }
        long timeFromStart = System.currentTimeMillis() - mRecordingStartTime;
        if (timeFromStart < MIN_RECORDING_TIME) {
            mRecButton.postDelayed(() -> {
                stopCameraRecording();
                restoreToneListening();
            }, MIN_RECORDING_TIME - timeFromStart);
        } else {
            stopCameraRecording();
            restoreToneListening();
        }
        showRecordingDone();
    }

    /**
     * Plays the save animation; mRecButtonAnimationListener restores the recording animation when
     * it finishes.
     */
    private void showRecordingDone() {
        mRecButton.cancelAnimation();
        mRecButton.addAnimatorListener(mRecButtonAnimationListener);
        mRecButton.setAnimation(DrawableRes.cue_recording_save);
        mRecButton.playAnimation();
    }

    /**
     * Type of the latest ShowEvent, reset to 0 on cancel; onLightShowEnded passes it to
     * ReviewController.shouldRequestReview.
     */
    private int mLastRequestType = 0;
    @SuppressLint("SwitchIntDef")
    @Override
    protected boolean processRequest(@NonNull final ShowEvent request) {
        // Recorded before delegating, so events the base class handles also count as the latest
        // request.
        mLastRequestType = request.type;
        if(super.processRequest(request))
            return  true;

        // The base class gets the first chance; of the rest, only type 11 is handled here, and it
        // is cast to IndexEvent.
        if(request.type != 11)
            return false;

        // Observers are attached before submitting so that the result of this submission reaches
        // them; what they are handed as they attach is an earlier show's.
        registerScoreObserver();
        mScoreSubmitted = true;
        IndexEvent indexEvent = (IndexEvent) request;
        processScoreRequest(indexEvent);

        return true;
    }

    private void processScoreRequest(IndexEvent indexEvent) {
        // A tone with id 0 is reported as a demo tone; a current tone and a current show must both
        // exist here.
        final boolean demoTone = getTone().getId() == CUETone.DEMO_ID;
        mScoreViewModel.submitLightShowScore(mCueData, getLightShow().getService(), demoTone, indexEvent.index);
    }

    private void registerScoreObserver() {
        // reObserve runs on every index event, so repeated events keep a single registration for
        // each observer.
        LiveDataUtils.reObserve(mScoreViewModel.getSubmitResult(),
                this, mWinnerObserver);
        LiveDataUtils.reObserve(mScoreViewModel.getFormResult(),
                this, mFormDataObserver);
    }

    private void unregisterScoreObserver() {
        mScoreViewModel.getSubmitResult().removeObserver(mWinnerObserver);
        mScoreViewModel.getFormResult().removeObserver(mFormDataObserver);
    }

    private final Observer<ScoreRepository.Results> mWinnerObserver = new Observer<ScoreRepository.Results>() {
        @Override
        public void onChanged(ScoreRepository.Results results) {
            // A non-winning result ends the show at once; a winning or null result is stored for
            // onLightShowEnded.
            if(!mScoreSubmitted)
                return;
            if(results != null && !results.getWinner())
                releaseLightShow();
            else
                mScoreResult = results;

        }
    };

    private final Observer<Boolean> mFormDataObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean submitted) {
            // Null is ignored. True releases the show. False re-enables the submit button so the
            // user can retry, or releases the show if no form exists.
            if(submitted == null || !mScoreSubmitted)
                return;
            mSubmitted = submitted;
            if(mSubmitted) {
                releaseLightShow();
            } else if(mSubmitForm != null)
                mSubmitForm.setEnabled(true);
            else
                releaseLightShow();
        }
    };

    @Override
    protected void onLightShowStarted(@NonNull LightShow lightShow) {
        super.onLightShowStarted(lightShow);
        mScoreSubmitted = false;

        mIconContainer.setVisibility(View.GONE);

        setInstructionsVisible(false);

        displayListeningLabelWithFadeTime(false);
    }

    @Override
    protected void onToneHandled(CUETone tone) {
        mIconContainer.setVisibility(View.GONE);
        displayListeningLabelWithFadeTime(false);
    }

    @Override
    protected void onLightShowCanceled() {
        // Score state is cleared before the base class cancels, and the tone is cleared only after
        // it.
        mLastRequestType = 0;
        mScoreResult = null;

        resetListeningState();

        super.onLightShowCanceled();

        clearTone();
    }

    @Override
    protected void onLightShowEnded(@NonNull LightShow lightShow) {
        super.onLightShowEnded(lightShow);

        // A winning stored result opens the contact form; otherwise the review controller decides
        // from the last request type and the data.
        if(mScoreResult != null && mScoreResult.getWinner()) {

            if (mFormView == null) {
                mFormView = mFormStub.inflate();
            }
            mFormView.setVisibility(View.VISIBLE);

            mFormFullname = mFormView.findViewById(IdRes.cue_trivia_form_fullname);
            mFormEmail = mFormView.findViewById(IdRes.cue_trivia_form_email);
            mFormPhone = mFormView.findViewById(IdRes.cue_trivia_form_phone);
            mSubmitForm = mFormView.findViewById(IdRes.cue_trivia_form_submit);
            mFormFullnameLayout = mFormView.findViewById(IdRes.cue_trivia_form_fullname_layout);
            mFormEmailLayout = mFormView.findViewById(IdRes.cue_trivia_form_email_layout);
            mFormPhoneLayout = mFormView.findViewById(IdRes.cue_trivia_form_phone_layout);
            mWinnerMessage = mFormView.findViewById(IdRes.cue_lightshow_winner_message);

            final String winnerMessage = lightShow.getWinnerMessage();
            // A non-empty show message is used as is; otherwise a template is filled with the rank
            // and the total from getRank.
            if(!TextUtils.isEmpty(winnerMessage))
                mWinnerMessage.setText(winnerMessage);
            else {
                mWinnerMessage.setText(getString(StringRes.trivia_form_result_title_template,
                        winnerMessage, mScoreResult.getRank().getRank(),
                        mScoreResult.getRank().getOf()));
            }

            mSubmitForm.setOnClickListener(v -> submitForm());
            // The form view is reused, so it is enabled again as a fresh form is.
            mSubmitForm.setEnabled(true);

        } else if (mReviewController.shouldRequestReview(mLastRequestType, mCueData)) {
            mReviewController.requestReview(requireActivity(), getTone().getId());
        }
        // The tone is cleared on both paths, after the form or the review request; without a
        // form the listening state returns.
        clearTone();
        if (mFormView == null || mFormView.getVisibility() != View.VISIBLE) resetListeningState();
    }

    /**
     * All three fields are checked on every tap, so every bad field shows its error at once.
     * Clearing an error and disabling its slot removes a stale message. A valid form is sent, and
     * the button stays disabled until mFormDataObserver reports false or a later win shows the form.
     */
    private void submitForm() {
        final String fullname = mFormFullname.getText().toString();
        final String email = mFormEmail.getText().toString();
        final String phone = mFormPhone.getText().toString();

        boolean valid = true;

        if(TextUtils.isEmpty(fullname)) {
            mFormFullnameLayout.setError(getText(StringRes.trivia_form_fullname_error));
            valid = false;
        } else {
            mFormFullnameLayout.setError(null);
            mFormFullnameLayout.setErrorEnabled(false);
        }

        // The email must match Patterns.EMAIL_ADDRESS and the phone must match Patterns.PHONE; an
        // empty value fails before either pattern is tried.
        if(TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mFormEmailLayout.setError(getText(StringRes.trivia_form_email_error));
            valid = false;
        } else {
            mFormEmailLayout.setError(null);
            mFormEmailLayout.setErrorEnabled(false);
        }

        if(TextUtils.isEmpty(phone) ||  !Patterns.PHONE.matcher(phone).matches()) {
            mFormPhoneLayout.setError(getText(StringRes.trivia_form_phone_error));
            valid = false;
        } else {
            mFormPhoneLayout.setError(null);
            mFormPhoneLayout.setErrorEnabled(false);
        }

        if(valid) {
            mScoreViewModel.submitForm(getLightShow().getService(), fullname, email, phone);
            mSubmitForm.setEnabled(false);
        }
    }

    @Override
    public void takePicture() {
        // The button stays disabled until restoreToneListening calls setRecordingEnabled(false) in
        // onPictureTaken.
        mRecButton.setEnabled(false);
        getCameraController().takePicture(this);
    }

    @Override
    public void onPictureTaken(final byte[] data, final int rotation) {
        // A result that arrives after detach is dropped. The context is read before the background
        // task, so that task never calls requireContext itself.
        if(!isAdded()) {
            return;
        }
        final Context context = requireContext();
        // Saving and gallery insertion run on the disk IO executor, away from the main thread; a
        // null photo is skipped.
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            MediaFiles.SelfieCamPhoto photo = MediaFiles.savePhotoBytes(context, data, rotation);
            if(photo != null)
                MediaFiles.insertIntoGallery(context, photo.getUri(), "", "");
        });
        // The preview restarts and listening resumes right away, without waiting for the save to
        // finish.
        getCameraController().startPreview();
        showRecordingDone();
        restoreToneListening();
    }

    /**
     * Entering recording mode hides the show imagery and the listening UI. Leaving it restores
     * them, re-enables the button and shows the listening banner only when no show is running.
     * mIsRecording is updated last.
     */
    private void setRecordingEnabled(boolean enabled) {
        if (enabled) {
            mIconContainer.animate().alpha(0F).start();
            mCameraOverlay.setVisibility(View.GONE);
            displayListeningLabelWithFadeTime(false);
            mLightShowImageForeground.setVisibility(View.GONE);
            mLightShowImageBackground.setVisibility(View.GONE);
            mLightShowColorBackground.setVisibility(View.GONE);
        } else {
            mIconContainer.animate().alpha(1F).start();
            mCameraOverlay.setVisibility(View.VISIBLE);
            if (!isRunning()) {
                displayListeningLabelWithFadeTime(true);
            }
            mLightShowImageForeground.setVisibility(View.VISIBLE);
            mLightShowImageBackground.setVisibility(View.VISIBLE);
            mLightShowColorBackground.setVisibility(View.VISIBLE);
            mRecButton.setEnabled(true);
        }
        mIsRecording = enabled;
    }

    @Override
    protected int getCameraType() {
        return -1;
    }

    @Override
    protected int getTitle() {
        return StringRes.cue_app_name;
    }

    @Override
    protected boolean hasAutoFocus() {
        return true;
    }

    @Override
    protected boolean hasRecorder() {
        return true;
    }

    @Override
    protected boolean isCaptureEnabled() {
        return true;
    }

    /**
     * Reads the section from the same PermissionRequest store that the selector submit button
     * writes to.
     */
    @Override
    protected String getSection() {
        return PermissionRequest.create(requireContext()).getSection();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The review controller and view model are created here, so onStart and processRequest
        // must come after this call.
        super.onActivityCreated(savedInstanceState);
        mReviewController = new ReviewController(requireContext());
        mScoreViewModel = ViewModelProviders.of(this).get(ScoreViewModel.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        getCueControllerHolder().setMode(CUEController.MODE_DEFAULT);
        // The score cache is cleared on every start.
        mScoreViewModel.startWorker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen resets the listening UI and the background image.
        resetListeningState();
    }

    @Override
    protected boolean isUiBlocked() {
        // The UI stays blocked for the whole time recording mode is on, including a postponed
        // camera stop.
        return mIsRecording;
    }

    /**
     * Listening restarts before recording mode is left, so the listening banner decision sees the
     * current tone state.
     */
    private void restoreToneListening() {
        startToneListening();
        setRecordingEnabled(false);
    }

    /**
     * The background image is set back to the default resource, and the show foreground and color
     * layers are hidden.
     */
    private void resetListeningState() {
        displayListeningLabelWithFadeTime(true);
        mLightShowImageBackground.setActualImageResource(DrawableRes2.cue_nmbg);
        mLightShowImageForeground.setVisibility(View.GONE);
        mLightShowColorBackground.setVisibility(View.GONE);

        setSectionSelectorVisibility(hasSectionsSelector());
    }

    /**
     * Observers are detached before the score state is cleared, so a late result cannot store a
     * stale value after release.
     */
    @Override
    protected void releaseLightShow() {
        super.releaseLightShow();
        unregisterScoreObserver();

        if(mFormView != null)
            mFormView.setVisibility(View.GONE);
        mScoreResult = null;
        mSubmitted = false;

        resetListeningState();
    }

    @Override
    public void onDetach() {
        // Pending score work is cancelled before the base class detaches the fragment. A show
        // restored below another screen is detached without onActivityCreated, so without one.
        if (mScoreViewModel != null) {
            mScoreViewModel.cancelPending();
        }
        super.onDetach();
    }

    @Override
    protected void onCUEDataUpdate(CUEData cueData) {
        super.onCUEDataUpdate(cueData);
        // The data is stored before the selector is set up, because hasSectionsSelector reads
        // mCueData.
        mCueData = cueData;

        if (cueData.isSectionSelectorEnabled()) {
            setupSectionSelector(cueData.getServices().getSections());
        } else {
            // When the selector is disabled, the saved section is cleared to null.
            PermissionRequest.create(requireContext()).setSection(null);
            setupSectionSelector(null);
        }
        setDirectionsTextView(cueData);
    }

    /**
     * A null or empty array hides the selector. The layout manager is set only while no adapter
     * has been created yet, but a new adapter is built on every call. The saved section is
     * preselected; if it is missing from the new array, indexOf gives -1, and that value is passed
     * to both calls.
     */
    private void setupSectionSelector(String[] sections) {
        if (sections == null || sections.length == 0) {
            setSectionSelectorVisibility(false);
            return;
        }
        setSectionSelectorVisibility(true);

        Context context = requireContext();
        if(mSectionsAdapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                    RecyclerView.VERTICAL, false);
            mSectionsList.setLayoutManager(layoutManager);
        }

        mSectionsAdapter = new SectionAdapter(context, sections);

        mSectionsList.setAdapter(mSectionsAdapter);

        String section = getSection();
        if (!TextUtils.isEmpty(section)) {
            int index = Arrays.asList(sections).indexOf(section);
            mSectionsList.scrollToPosition(index);
            mSectionsAdapter.setSelectedPosition(index);
        }
    }

    /**
     * setCompoundDrawables needs drawables with bounds already set, so the bounds are fixed to the
     * intrinsic size first.
     */
    private void setSectionsSelectorState(boolean expanded) {
        Drawable image;
        if(expanded)
            image = getResources().getDrawable(DrawableRes2.cue_ic_collapse_arrow);
        else
            image = getResources().getDrawable(DrawableRes2.cue_ic_expand_arrow);

        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

        mSectionsTitle.setCompoundDrawables(null, null, image, null);
    }

    private void setSectionSelectorVisibility(boolean visible) {
        if (visible) {
            mSectionsSelector.setVisibility(View.VISIBLE);
            // The bottom padding equals the selector title height, so the content is not covered
            // by the collapsed sheet.
            mContentContainer.setPadding(0, 0, 0,
                    getResources().getDimensionPixelSize(DimenRes2.cue_section_selector_title_height));
            final String section = getSection();
            // The title is refreshed only when a section has been saved; otherwise it keeps its
            // old text.
            if (section != null)
                setSectionTitleText(section);
        } else {
            mSectionsSelector.setVisibility(View.GONE);
            mContentContainer.setPadding(0, 0, 0, 0);
        }

    }

    private void setSectionTitleText(String section) {
        String title = getResources().getString(
                StringRes.cue_section_selector_title_section_template, section);
        mSectionsTitle.setText(title);
    }

    @Override
    boolean possibleLightShowByTone(@Nullable CUEData cueData, @NonNull String identifier) {
        // The trigger is the CUEData demo trigger when that value is non-empty, and a string
        // resource otherwise. An identifier equal to the trigger is refused before the base check
        // runs.
        List<String> triggers = (cueData != null && !TextUtils.isEmpty(cueData.getDemoTriggerLightShow())) ?
                Collections.singletonList(cueData.getDemoTriggerLightShow()) :
                Collections.singletonList(getResources().getString(StringRes.cue_demo_ls_trigger_03));
        return !triggers.contains(identifier) && super.possibleLightShowByTone(cueData, identifier);
    }

    private void setDirectionsTextView(CUEData data) {
        String directions = data.getDirections();
        // Null directions leave the label's current text in place.
        if (directions != null) {
            mLightShowDirectionsLabel.setText(directions);
        }

        String[] versions = data.getVersions();
        if(versions == null)
            return;

        for (String version : versions) {
            if (version.equalsIgnoreCase(VERSION_UNAVAILABLE)) {
                return;
            }
        }
    }
}
