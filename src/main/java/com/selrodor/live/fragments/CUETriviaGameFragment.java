/*
 * Runs a timed trivia game kept in step with a detected audio tone. When CUE data arrives while
 * the fragment is visible, the first game matching the tone is started with its trigger time and
 * delay, and scheduleInitQuestion uses the clock to find where in the schedule the player joined.
 * Each question goes through a gap layout with the title and sponsor, then a countdown that
 * shrinks the score on offer, then a 2000 ms result reveal, after which the main-thread handler
 * runs nextQuestion. After the last question finishGame submits the total through ScoreViewModel,
 * shows a loading countdown and a contact form, and two observers turn the score and form results
 * into the result title and the text of the form button. Flash, strobe, vibration and music volume
 * run alongside the game and are stopped in onDetach.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrodor.live.ArrayRes;
import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.StringRes;
import com.selrodor.live.TriviaGameListener;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.trivia.Question;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.content.LightShowUtils;
import com.selrodor.live.utils.content.StrobeHelper;
import com.selrodor.live.utils.content.TriggerFilter;
import com.selrodor.live.utils.content.TriviaUtils;
import com.selrodor.live.utils.content.VolumeHelper;
import com.selrodor.live.view.AnswersView;
import com.selrodor.live.view.CountdownProgressBar;
import com.selrodor.live.view.ScoreView;
import com.selrodor.live.viewmodel.ScoreViewModel;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Random;

@Keep
public class CUETriviaGameFragment extends BaseCameraFragment {
    private static final String TAG = "CUETriviaGameFragment";

    /**
     * Arguments to skip opening the prize coupon at the end of the game
     */
    public static final String ARG_IGNORE_TRIVIA_WINNER_PRIZE = "arg:ignore_trivia_winner_prize";
    /**
     * Read by ignoreLoserPrize; when true a losing player gets no coupon URL and the form button
     * only leaves the game.
     */
    public static final String ARG_IGNORE_TRIVIA_LOSER_PRIZE = "arg:ignore_trivia_loser_prize";
    private static final boolean DEFAULT_IGNORE_TRIVIA_WINNER_PRIZE = false;
    private static final boolean DEFAULT_IGNORE_TRIVIA_LOSER_PRIZE = false;
    /**
     * Marks that no question has started; scheduleInitQuestion sets it to 0 before the first
     * question is shown.
     */
    private static final int INVALID_QUESTION_NUMBER = -1;

    /**
     * Each 500 ms of remaining loading time moves the dot animation in startLoadingTimer one phase
     * on.
     */
    private static final int LOADING_RESULT_INTERVAL = 500; // ms
    /**
     * Used as both max and progress in finishGame, so the bar stays full while the result is being
     * calculated.
     */
    private static final int DUMB_COUNT_DOWN_PROGRESS = 10;
    /**
     * Four phases, showing 0 to 3 dots in startLoadingTimer.
     */
    private static final int DOTS_NUMBER = 4;
    /**
     * Held in mSelectedAnswer while nothing is picked; while it holds, the question score keeps
     * falling, and onQuestionTimeout compares it with the correct answer.
     */
    private static final int NOT_SELECTED_ANSWER = -1;
    /**
     * Tick period for both timers, short so that the bar and the falling score move smoothly.
     */
    private static final int COUNT_DOWN_INTERVAL = 5; // ms
    /**
     * Strobe period passed to startStrobe in onTimeExpiring.
     */
    private static final int ENDING_STROBE_PERIOD = 50;
    /**
     * Both the length of the closing strobe and the remaining time at which onTimeExpiring fires.
     */
    private static final int ENDING_ANSWER_TIMEOUT = 3000; // ms
    /**
     * Remaining-time thresholds in falling order; updateQuestionProgress only checks the entry at
     * mNextVibration, so the order must stay descending for each to fire once, giving vibrations
     * at 3, 2 and 1 seconds left.
     */
    private static final int[] VIBRATION_TIMEOUTS = new int[]{ENDING_ANSWER_TIMEOUT, 2000, 1000};
    /**
     * Fraction of a question's phase passed to the bar as its expiring timeout, e.g. a 10000 ms
     * phase gives 7500.
     */
    public static final double COUNT_DOWN_EXPIRING_SECTION = 0.75;

    /**
     * Stays -1 until onResume stores the volume returned by normalizeMusicVolume; onPause hands it
     * back to restoreMusicVolume and keeps what that returns.
     */
    private int mPreviousVolume = -1;
    private TextView mSubmitForm;
    private EditText mFormFullname;
    private EditText mFormEmail;
    private EditText mFormPhone;

    private View mNavBarView;
    private View mQuestionLayout;
    private CountdownProgressBar mCountDownBar;
    private ScoreView mScoreView;
    private TextView mQuestionNumberText;
    private TextView mQuestionNumberDots;
    private TextView mQuestionText;
    private AnswersView mAnswersView;

    private View mQuestionGapLayout;
    private SimpleDraweeView mGapSponsorImage;
    private ScoreView mGapScoreView;
    private TextView mGapQuestionNumber;
    private TextView mGapQuestionTitle;

    private View mFormLayout;
    private TextInputLayout mFormFullnameLayout;
    private TextInputLayout mFormEmailLayout;
    private TextInputLayout mFormPhoneLayout;

    private TriviaGameListener mListener;
    private String[] mQuestionTitles;

    private TriviaGame mTriviaGame;

    private long mTriggerTime;
    private long mDelay;
    /**
     * Index of the tapped answer, or NOT_SELECTED_ANSWER.
     */
    private int mSelectedAnswer = NOT_SELECTED_ANSWER;
    private int mCurrentQuestion = INVALID_QUESTION_NUMBER;
    /**
     * Per-question maximum; the 1000 is replaced in startGame with the value from
     * TriviaUtils.getTriviaScore.
     */
    private int mQuestionMaxScore = 1000;
    /**
     * Score on offer for the running question; it falls with time until an answer is tapped and
     * then stays fixed.
     */
    private int mQuestionScore;
    private int mTotalScore;
    /**
     * Set only while a question countdown runs; the answer listener ignores taps when it is null.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Every delayed step of the schedule is posted here, so it runs on the main thread, and
     * onDetach clears them all in one call.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted by onQuestionTimeout once the result reveal is over.
     */
    private final Runnable mNextQuestionTask = new Runnable() {
        @Override
        public void run() {
            nextQuestion(mCurrentQuestion + 1);
        }
    };

    /**
     * Index into VIBRATION_TIMEOUTS of the next vibration, reset to 0 for each question.
     */
    private int mNextVibration = 0;
    /**
     * Set once onTimeExpiring has run for the current question, so it does not run again on every
     * tick.
     */
    private boolean mEnding = false;
    private CountDownTimer mLoadingTimer;

    private ScoreViewModel mScoreViewModel;
    private CUEData mCueData;
    private ImageView mCloseButton;
    private boolean mSubmitted;
    /**
     * Boxed so that null can mean the score result has not arrived; gotoPrize and getResultMessage
     * both treat null as not calculated.
     */
    private Boolean mWinner;



    /**
     * Calls {@link #newInstance(Bundle)} with a {@link Bundle} containing the
     * required tone.
     *
     * @param tone The tone that triggered the game.
     *
     * @return An instance of {@link CUETriviaGameFragment}
     *
     * @throws IllegalArgumentException If tone is null
     * @see #newInstance(Bundle)
     */
    public static CUETriviaGameFragment newInstance(CUETone tone) {
        if (tone == null) {
            throw new IllegalArgumentException("tone shouldn't be null");
        }

        CUETriviaGameFragment fragment = new CUETriviaGameFragment();
        Bundle args = new Bundle(1);
        // The same key that newInstance(Bundle) requires.
        args.putParcelable("cue:tone", tone);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a new instance of {@link CUETriviaGameFragment} with custom arguments.
     * In this case {@code cue:tone} is <b>required</b>.
     *
     * @param arguments The arguments to set for the fragment.
     *
     * @return An instance of {@link CUETriviaGameFragment}
     *
     * @throws IllegalArgumentException If {@code cue:tone} is not set.
     */
    public static CUETriviaGameFragment newInstance(Bundle arguments) {
        if (!arguments.containsKey("cue:tone")) {
            throw new IllegalArgumentException("cue:tone required argument is not set");
        }

        CUETriviaGameFragment fragment = new CUETriviaGameFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is optional, so every use below checks it for null.
        mListener = SupportFragmentUtils.getOptionalListener(this, TriviaGameListener.class);
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are always consumed; goBack does the navigation.
        goBack();
        return true;
    }

    @Override
    protected void onCUEDataUpdate(CUEData data) {
        super.onCUEDataUpdate(data);

        // Data without services is ignored, and mCueData keeps its earlier value.
        CUEServices services = data.getServices();
        if (services == null) {
            return;
        }

        mCueData = data;

        // A game starts only once per fragment, because later updates find mTriviaGame set, and
        // only while the fragment is visible.
        if (isVisible() && mTriviaGame == null) {
            CUETone tone = getTone();
            List<TriviaGame> games = services.getTriviaGames();
            if (games == null) {
                return;
            }

            for (TriviaGame game : games) {
                if (!TriggerFilter.INSTANCE.isToneTriggered(game, tone)) {
                    continue;
                }

                long triggerTime = tone.getTimestamp();
                long offsetFromTone = TriggerFilter.getTriggerOffset(game, tone.getTrigger(), tone.getDetectionLatency());

                // The delay is when the question schedule starts relative to the tone, e.g. a 5000
                // ms rules display heard 1200 ms late gives 3800 ms.
                long delay = game.getRulesDisplayDuration() - offsetFromTone;
                startGame(game, triggerTime, delay);
                // Only the first matching game is started.
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.cue_fragment_trivia_game, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to this fragment; its submit result drives mWinnerObserver and
        // its form result drives mFormDataObserver.
        mScoreViewModel = ViewModelProviders.of(this).get(ScoreViewModel.class);

        LiveDataUtils.reObserve(mScoreViewModel.getSubmitResult(), this, mWinnerObserver);
        LiveDataUtils.reObserve(mScoreViewModel.getFormResult(), this, mFormDataObserver);
    }

    private final Observer<ScoreRepository.Results> mWinnerObserver
            = new Observer<ScoreRepository.Results>() {
        @Override
        public void onChanged(ScoreRepository.Results results) {
            // With a null result mWinner stays null, so the form button stays in its pending
            // state.
            if (results == null) {
                Log.w(TAG, "score result null");
                displayErrorMessage(getString(StringRes.cue_generic_error_message));
                return;
            }

            mWinner = results.getWinner();
            // Picks the winner or loser title template, then hides the loading text and dots shown
            // by finishGame.
            String messageTemplate = mWinner
                    ? mTriviaGame.getResultViewTitleWinner() : mTriviaGame.getResultViewTitleLoser();
            mQuestionText.setText(TriviaUtils.buildResultTitle(requireContext(),
                    mCueData, messageTemplate, results.getRank()));

            refreshFormButtonText();
            mQuestionNumberText.setVisibility(View.GONE);
            mQuestionNumberDots.setVisibility(View.GONE);
        }
    };

    private final Observer<Boolean> mFormDataObserver = new Observer<Boolean>() {

        @Override
        public void onChanged(Boolean submitted) {
            // Re-enables the button that submitForm disabled, whether or not the submission
            // succeeded; a null result counts as not submitted.
            mSubmitForm.setEnabled(true);

            mSubmitted = submitted != null ? submitted : false;
            refreshFormButtonText();
        }
    };

    @Override
    public void onDetach() {
        // Clearing the game and cancelling every handler task, timer and strobe here keeps
        // scheduled steps from touching views after detach.
        mListener = null;
        mTriviaGame = null;

        mMainHandler.removeCallbacksAndMessages(null);
        mScoreViewModel.cancelPending();
        StrobeHelper.stopAll();
        resetCountDown();
        resetLoadingTimer();

        super.onDetach();
    }

    @Override
    protected int getCameraType() {
        return -1;
    }

    private void goBack() {
        // isRunning always returns true in this class, so every exit sends the cancel broadcast.
        if (isRunning()) {
            sendCancelBroadcast();
        }

        FragmentManager fm = requireFragmentManager();
        // Pops the first back-stack entry and everything above it, so at least one entry must
        // exist.
        fm.popBackStack(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Runs the pop at once so the fragment is removed before goBack returns.
        fm.executePendingTransactions();
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public void onPause() {
        mPreviousVolume = VolumeHelper.restoreMusicVolume(requireContext(), mPreviousVolume);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPreviousVolume = VolumeHelper.normalizeMusicVolume(requireContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The score worker is started again each time the fragment starts.
        mScoreViewModel.startWorker();
    }

    @Override
    protected boolean isToneRequired() {
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mQuestionLayout = view.findViewById(IdRes.cue_trivia_question_layout);

        mCountDownBar = view.findViewById(IdRes.cue_trivia_count_down);
        mScoreView = view.findViewById(IdRes.cue_trivia_score_view);
        mQuestionNumberText = view.findViewById(IdRes.cue_trivia_question_number);
        mQuestionNumberDots = view.findViewById(IdRes.cue_trivia_question_number_dots);
        mQuestionText = view.findViewById(IdRes.cue_trivia_question);
        mAnswersView = view.findViewById(IdRes.cue_trivia_answers_layout);
        mNavBarView = view.findViewById(IdRes.cue_trivia_header_view);

        mQuestionGapLayout = view.findViewById(IdRes.cue_trivia_question_gap_layout);
        mGapSponsorImage = view.findViewById(IdRes.cue_trivia_gap_logo);
        mGapScoreView = view.findViewById(IdRes.cue_trivia_gap_score_view);
        mGapQuestionNumber = view.findViewById(IdRes.cue_trivia_gap_question_number);
        mGapQuestionTitle = view.findViewById(IdRes.cue_trivia_gap_question_title);

        mFormLayout = view.findViewById(IdRes.cue_trivia_form_layout);
        mFormFullname = view.findViewById(IdRes.cue_trivia_form_fullname);
        mFormEmail = view.findViewById(IdRes.cue_trivia_form_email);
        mFormPhone = view.findViewById(IdRes.cue_trivia_form_phone);
        mSubmitForm = view.findViewById(IdRes.cue_trivia_form_submit);
        mFormFullnameLayout = view.findViewById(IdRes.cue_trivia_form_fullname_layout);
        mFormEmailLayout = view.findViewById(IdRes.cue_trivia_form_email_layout);
        mFormPhoneLayout = view.findViewById(IdRes.cue_trivia_form_phone_layout);

        // The button submits the form until a submission succeeds, then claims the prize or
        // continues.
        mSubmitForm.setOnClickListener(v -> {
            if (mSubmitted) {
                gotoPrize();
            } else {
                submitForm();
            }
        });

        // One title per question index; showGapLayout falls back to a generic title past the end
        // of this array.
        mQuestionTitles = getResources().getStringArray(ArrayRes.trivia_question_titles);

        mCloseButton = view.findViewById(IdRes.cue_trivia_close);
        mCloseButton.setOnClickListener(v -> {
            if (mListener != null) {
                // Cancel is reported to the listener before leaving.
                mListener.onTriviaGameCanceled();
            }

            goBack();
        });

        mAnswersView.setOnAnswerViewListener(answer -> {
            // Taps during the gap, the reveal or after the game do nothing. Because
            // calculateQuestionScore stops updating once an answer is set, the score is fixed at
            // the first tap; later taps change only the answer.
            if (mCountDownTimer == null) {
                return;
            }

            mSelectedAnswer = answer;
            mScoreView.setScore(mQuestionScore);
            mAnswersView.highlightSelected(mSelectedAnswer);
        });
    }

    private void gotoPrize() {
        // Nothing happens until the score result has said win or lose.
        if (mWinner == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        // A suppressed prize and a game without a URL both leave couponUrl null.
        String couponUrl = null;
        if (mWinner) {
            if (!ignoreWinnerPrize()) {
                couponUrl = mTriviaGame.getWinnerCouponURL();
            }
        } else {
            if (!ignoreLoserPrize()) {
                couponUrl = mTriviaGame.getLoserCouponURL();
            }
        }

        if (couponUrl == null) {
            // Without a coupon the game is left without calling onTriviaGameEnded; the listener
            // hears of the end only when a prize URL is opened.
            goBack();
            return;
        }

        Context context = requireContext();
        TriviaUtils.openPrizeUrl(context, couponUrl);

        if (mListener != null) {
            mListener.onTriviaGameEnded(mWinner);
        }

        goBack();
    }

    private boolean ignoreWinnerPrize() {
        // When no bundle carries the key, the default is used, which does not ignore the prize.
        Bundle result = SupportFragmentUtils.findExtraInBundle(this, ARG_IGNORE_TRIVIA_WINNER_PRIZE);
        if (result == null) {
            return DEFAULT_IGNORE_TRIVIA_WINNER_PRIZE;
        }

        return result.getBoolean(ARG_IGNORE_TRIVIA_WINNER_PRIZE,
                DEFAULT_IGNORE_TRIVIA_WINNER_PRIZE);
    }

    private boolean ignoreLoserPrize() {
        Bundle result = SupportFragmentUtils.findExtraInBundle(this, ARG_IGNORE_TRIVIA_LOSER_PRIZE);
        if (result == null) {
            return DEFAULT_IGNORE_TRIVIA_LOSER_PRIZE;
        }

        return result.getBoolean(ARG_IGNORE_TRIVIA_LOSER_PRIZE,
                DEFAULT_IGNORE_TRIVIA_LOSER_PRIZE);
    }

    private void submitForm() {
        String fullName = mFormFullname.getText().toString();
        String email = mFormEmail.getText().toString();
        String phone = mFormPhone.getText().toString();

        // Every field is checked so that all errors show together; valid fields clear their error
        // and turn error display off.
        boolean allValid = true;
        if (TextUtils.isEmpty(fullName)) {
            mFormFullnameLayout.setError(getText(StringRes.trivia_form_fullname_error));
            allValid = false;
        } else {
            mFormFullnameLayout.setError(null);
            mFormFullnameLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mFormEmailLayout.setError(getText(StringRes.trivia_form_email_error));
            allValid = false;
        } else {
            mFormEmailLayout.setError(null);
            mFormEmailLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(phone) || !Patterns.PHONE.matcher(phone).matches()) {
            mFormPhoneLayout.setError(getText(StringRes.trivia_form_phone_error));
            allValid = false;
        } else {
            mFormPhoneLayout.setError(null);
            mFormPhoneLayout.setErrorEnabled(false);
        }

        if (allValid) {
            // The button stays disabled until mFormDataObserver reports the outcome.
            mScoreViewModel.submitForm(mTriviaGame.getService(), fullName, email, phone);
            mSubmitForm.setEnabled(false);
        }
    }

    private void resetCountDown() {
        // Cancels and clears the timer, and does nothing when none is running.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    private void resetLoadingTimer() {
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
            mLoadingTimer = null;
        }
    }

    private void initColors() {
        int color;
        // INVALID_COLOR means no custom colour was configured, and the layout default is kept.
        if ((color = mTriviaGame.getXButtonColor()) != TriviaGame.INVALID_COLOR) {
            DrawableCompat.setTint(mCloseButton.getDrawable(), color);
        }

        if ((color = mTriviaGame.getNavBarColor()) != TriviaGame.INVALID_COLOR) {
            DrawableCompat.setTint(mNavBarView.getBackground(), color);
        }

        if ((color = mTriviaGame.getSelectedAnswerColor()) != TriviaGame.INVALID_COLOR) {
            mAnswersView.setSelectedColor(color);
        }
    }

    private void prepareGap() {
        String sponsorLogoUrl;
        // Without a sponsor URL the gap image keeps its layout default.
        if ((sponsorLogoUrl = mTriviaGame.getSponsorImageURL()) != null) {
            mGapSponsorImage.setImageURI(sponsorLogoUrl);
        }
    }

    private void startGame(TriviaGame triviaGame, long triggerTime, long delay) {
        Log.d(TAG, "now = " + System.currentTimeMillis());
        Log.d(TAG, "trigger time = " + triggerTime);
        Log.d(TAG, "delay = " + delay);

        mTriviaGame = triviaGame;
        mTriggerTime = triggerTime;
        mDelay = delay;

        // Resets all per-game state before the schedule starts, so a game always begins at
        // question 0 with no score.
        mQuestionMaxScore = TriviaUtils.getTriviaScore(triviaGame);

        mCurrentQuestion = INVALID_QUESTION_NUMBER;
        mSelectedAnswer = NOT_SELECTED_ANSWER;
        mTotalScore = 0;

        initColors();
        prepareGap();

        scheduleInitQuestion();
    }

    private void onTimeExpiring() {
        // mCueData is set before any game starts, since a game is only started from
        // onCUEDataUpdate.
        if (!mCueData.getDisableTriviaFlash()) {
            getCameraController().startStrobe(0, ENDING_ANSWER_TIMEOUT, ENDING_STROBE_PERIOD);
        }

        mEnding = true;
    }

    private void nextQuestion(int nextQuestion) {
        if (!isAdded()) {
            return;
        }

        // Per-question state is reset before the bounds check; an index equal to the question
        // count ends the game.
        initCountDownColors();
        mNextVibration = 0;
        mEnding = false;
        mSelectedAnswer = NOT_SELECTED_ANSWER;
        mCurrentQuestion = nextQuestion;
        mQuestionScore = mQuestionMaxScore;

        if (mCurrentQuestion >= mTriviaGame.getQuestions().size()) {
            finishGame();
            return;
        }

        showGapLayout();
        scheduleSponsorView(mCurrentQuestion);
    }

    private void finishGame() {
        if (!isAdded()) {
            return;
        }

        // Stops the camera effects, then shows a random loading message over a full bar while the
        // score is submitted.
        getCameraController().reset();
        getCameraController().turnFlashOff();
        mCountDownBar.disableTimeExpiring();

        refreshFormButtonText();

        Random random = new Random(System.currentTimeMillis());
        String[] loadingMessages = getResources().getStringArray(ArrayRes.trivia_loading_messages);
        // The loading-message array must not be empty, or nextInt throws.
        String pickedLoadingStr = loadingMessages[random.nextInt(loadingMessages.length)];
        mQuestionNumberText.setText(pickedLoadingStr);
        mQuestionNumberText.setVisibility(View.VISIBLE);
        mQuestionNumberDots.setVisibility(View.VISIBLE);

        mCountDownBar.setMax(DUMB_COUNT_DOWN_PROGRESS);
        mCountDownBar.setProgress(DUMB_COUNT_DOWN_PROGRESS);
        resetCountDown();

        mScoreView.setScore(mTotalScore);
        mQuestionText.setText(mTriviaGame.getResultViewTitleCalculating());

        CUETone tone = getTone();

        // The view model is told whether the demo tone started the game.
        boolean usingDefaultTone = tone.getId() == CUETone.DEMO_ID;
        mScoreViewModel.submitTriviaScore(mCueData, mTriviaGame.getService(), usingDefaultTone, mTotalScore, mTriviaGame.getNumberOfWinners());
        mAnswersView.setVisibility(View.GONE);
        mFormLayout.setVisibility(View.VISIBLE);

        // The completion broadcast goes out before the score result is known.
        sendCompletedBroadcast();
        startLoadingTimer();
    }

    private void startLoadingTimer() {
        resetLoadingTimer();
        initCountDownColors();

        // The rank query delay sets the length of the loading animation; the win or lose result
        // arrives separately through mWinnerObserver.
        int total = ((int) mCueData.getRankQueryDelayTime());
        mCountDownBar.setMax(total);
        mCountDownBar.setSecondaryProgress(total);

        mLoadingTimer = new CountDownTimer(total, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // the dots change every 500 ms
                int phase = ((int) (millisUntilFinished / LOADING_RESULT_INTERVAL)) % DOTS_NUMBER;
                // The phase counts down as time runs out, so dots grow: with 1900 ms left the
                // phase is 3 and no dots show, at 1400 one dot, at 900 two, at 400 three.
                String dots = new String(new char[DOTS_NUMBER - phase - 1]).replace('\0', '.');
                mQuestionNumberDots.setText(dots);

                mCountDownBar.setProgress((int) (total - millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // The end of the loading timer only stops strobes and fills the bar.
                StrobeHelper.stopAll();
                mCountDownBar.setProgress(mCountDownBar.getMax());
            }
        }.start();
    }

    private void refreshFormButtonText() {
        // The button is disabled only while a submission has succeeded and the result is still
        // pending.
        int stringResId = getResultMessage(mSubmitted, mWinner);
        boolean notCalculated = mWinner == null;

        // Once submitted, the button is disabled until the result is known, and then enabled
        // again to claim the prize or continue.
        mSubmitForm.setEnabled(!mSubmitted || !notCalculated);
        mSubmitForm.setText(stringResId);
    }

    /**
     * Before the result, the submit-and-claim text appears only if both winner and loser prizes
     * exist, because the outcome is unknown. Once submitted, it shows the submitted text. A loser
     * is offered a claim only when both prizes exist, and a winner whenever the winner prize
     * exists; a prize exists only if its URL is set and its ignore argument is false.
     */
    private int getResultMessage(boolean submitted, Boolean winner) {
        String winnerUrl = mTriviaGame.getWinnerCouponURL();
        String loserUrl = mTriviaGame.getLoserCouponURL();

        boolean notCalculated = winner == null;
        boolean isWinner = winner != null && winner;
        boolean hasPrizeWinner = winnerUrl != null && !ignoreWinnerPrize();
        boolean hasPrizeLoser = loserUrl != null && !ignoreLoserPrize();

        if (notCalculated && !submitted) {
            return (hasPrizeWinner && hasPrizeLoser)
                    ? StringRes.trivia_form_result_submit_and_claim
                    : StringRes.trivia_form_result_submit;
        } else if (notCalculated) {
            return StringRes.trivia_form_result_submitted;
        }

        // 1. !isWinner && !S             -> Submit, Continue
        // 2. !isWinner && S              -> Continue
        // 3. !isWinner && !S && W && L   -> Submit and claim
        // 4. !isWinner && S && W && L    -> Claim
        // 5. isWinner && W && !S         -> Submit and claim
        // 6. isWinner && W && S          -> claim

        if (!isWinner && !submitted) {
            return (hasPrizeWinner && hasPrizeLoser)
                    ? StringRes.trivia_form_result_submit_and_claim
                    : StringRes.trivia_form_result_submit;
        } else if (!isWinner) {
            return (hasPrizeWinner && hasPrizeLoser)
                    ? StringRes.trivia_form_result_claim
                    : StringRes.trivia_form_result_continue;
        } else if (!submitted) {
            if (hasPrizeWinner) {
                return StringRes.trivia_form_result_submit_and_claim;
            } else {
                return StringRes.trivia_form_result_submit;
            }
        } else {
            if (hasPrizeWinner) {
                return StringRes.trivia_form_result_claim;
            } else {
                return StringRes.trivia_form_result_continue;
            }
        }
    }

    private void showGapLayout() {
        if (!isAdded()) {
            return;
        }

        // Shows the running total and a 1-based question number.
        mGapScoreView.setScore(mTotalScore);
        String questionNum = this.getString(StringRes.trivia_question_number_template, (mCurrentQuestion + 1));
        mGapQuestionNumber.setText(questionNum);

        String questionTitleStr;
        if (mCurrentQuestion < mQuestionTitles.length) {
            questionTitleStr = mQuestionTitles[mCurrentQuestion];
        } else {
            questionTitleStr = this.getString(StringRes.trivia_question_title_more);
        }

        mGapQuestionTitle.setText(questionTitleStr);
        mQuestionLayout.setVisibility(View.GONE);
        mQuestionGapLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The phase is the time left for this question: the bar's max is the full duration and
     * progress starts at the elapsed part, e.g. duration 10000 and phase 6000 give progress 4000
     * and an expiring timeout of 4500.
     */
    private void showQuestion(int phase) {
        if (!isAdded()) {
            return;
        }

        Question question = mTriviaGame.getQuestions().get(mCurrentQuestion);

        int progress = (int) mTriviaGame.getQuestionDisplayDuration();
        mCountDownBar.setMax(progress);
        mCountDownBar.setTimeExpiringTimeout((int) (COUNT_DOWN_EXPIRING_SECTION * phase));
        mCountDownBar.setProgress(progress - phase);
        mCountDownBar.setSecondaryProgress(progress);

        String questionNumStr = this.getString(StringRes.trivia_question_number_template, (mCurrentQuestion + 1));
        mQuestionNumberText.setText(questionNumStr);
        mQuestionText.setText(question.getQuestion());
        mAnswersView.setAnswers(question.getAnswers());

        mQuestionLayout.setVisibility(View.VISIBLE);
        mQuestionGapLayout.setVisibility(View.GONE);

        if (mCurrentQuestion == 0) {
            // The first question starts its timer 1000 ms late; scheduleInitQuestion and
            // scheduleSponsorView count this extra second.
            mMainHandler.postDelayed(() -> launchQuestionTimer(phase), 1000);
        } else {
            launchQuestionTimer(phase);
        }
    }

    private void launchQuestionTimer(int phase) {
        // A missing mCueData is only reported, and the flash is then skipped.
        if (mCueData == null) {
            Analytics.trackError(requireContext(), "Trivia: CUEData is not ready yet");
        }

        if (mCueData != null && !mCueData.getDisableTriviaFlash()) {
            getCameraController().turnFlashOn();
        }

        StrobeHelper.play(2, true);
        startCountDown(phase);
    }

    private void sendCompletedBroadcast() {
        Intent result = new Intent("com.selrodor.live.TRIVIA_COMPLETE");
        result.putExtra("extra:score", mTotalScore);
        // Max score is the per-question maximum times the question count, e.g. 1000 × 5 = 5000.
        result.putExtra("extra:max_score", getMaxScore());

        LocalBroadcastManager localBroadcastManager
                = LocalBroadcastManager.getInstance(requireContext().getApplicationContext());
        localBroadcastManager.sendBroadcast(result);
    }

    private int getMaxScore() {
        return mQuestionMaxScore * mTriviaGame.getQuestions().size();
    }

    private void sendCancelBroadcast() {
        Intent result = new Intent("com.selrodor.live.TRIVIA_CANCELED");
        LocalBroadcastManager localBroadcastManager
                = LocalBroadcastManager.getInstance(requireContext().getApplicationContext());
        localBroadcastManager.sendBroadcast(result);
    }

    private void startCountDown(long phase) {
        resetCountDown();

        // The timer runs only for the phase, but progress and score use the full duration, so a
        // question joined late starts with a lower score.
        int totalTime = (int) mTriviaGame.getQuestionDisplayDuration();
        mCountDownTimer = new CountDownTimer(phase, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateQuestionProgress(millisUntilFinished, totalTime);
            }

            @Override
            public void onFinish() {
                // The timer is cleared as it runs out, so a tap during the reveal is no answer.
                resetCountDown();
                // The result is revealed for 2000 ms before the next question.
                onQuestionTimeout(2000);
            }
        }.start();
    }

    /**
     * Called on every countdown tick to update time-related ui components
     *
     * @param millisUntilFinished The remaining time
     * @param totalTime           The total question timeout.
     */
    private void updateQuestionProgress(long millisUntilFinished, long totalTime) {
        if (!isAdded()) {
            return;
        }

        // Recomputes the score on offer from the remaining time.
        mQuestionScore = calculateQuestionScore(millisUntilFinished, totalTime);
        mCountDownBar.setProgress((int) (totalTime - millisUntilFinished));

        // At most one vibration fires per tick, so thresholds passed before a late join fire on
        // following ticks.
        if (mNextVibration < VIBRATION_TIMEOUTS.length
                && VIBRATION_TIMEOUTS[mNextVibration] >= millisUntilFinished) {
            LightShowUtils.vibrate(requireContext());

            mNextVibration++;
        }

        if (ENDING_ANSWER_TIMEOUT >= millisUntilFinished && !mEnding) {
            onTimeExpiring();
        }

        // Once an answer is picked, the score view holds the value set by the tap listener.
        if (mSelectedAnswer == NOT_SELECTED_ANSWER) {
            mScoreView.setScore(mQuestionScore);
        }
    }

    /**
     * Mapping millisUntilFinished to a score between 0 and max score.
     *
     * @param msUntilFinished The timeout countdown. Starts high and descends to 0.
     * @param msTotal         The total question timeout
     *
     * @return The score for this question based on the remaining time
     */
    private int calculateQuestionScore(long msUntilFinished, long msTotal) {
        // The maximum is scaled by the share of time left, e.g. 1000 × 2500 / 10000 = 250; the
        // float cast keeps the product from being truncated before the division.
        if (mSelectedAnswer == NOT_SELECTED_ANSWER) {
            mQuestionScore = (int) ((((float) mQuestionMaxScore) * msUntilFinished) / msTotal);
        }

        return mQuestionScore;
    }

    private void onCorrectAnswer() {
        // A correct answer turns the flash on and plays strobe effect 3, unless trivia flash is
        // disabled.
        if (!mCueData.getDisableTriviaFlash()) {
            getCameraController().turnFlashOn();
        }
        StrobeHelper.play(3, false);
    }

    private void onIncorrectAnswer() {
        // A wrong or missing answer turns the flash off and plays strobe effect 4, unless trivia
        // flash is disabled.
        if (!mCueData.getDisableTriviaFlash()) {
            getCameraController().turnFlashOff();
        }
        StrobeHelper.play(4, false);
    }

    /**
     * Here the phase is the reveal time left before the next question. A matching answer adds the
     * fixed mQuestionScore to the total; otherwise the question shows 0.
     */
    private void onQuestionTimeout(long phase) {
        if (!isAdded()) {
            return;
        }

        getCameraController().stopStrobe();

        List<Question> questions = mTriviaGame.getQuestions();
        if (mCurrentQuestion >= questions.size()) {
            finishGame();
            return;
        }

        mCountDownBar.setProgress(mCountDownBar.getMax());

        Question curQuestion = questions.get(mCurrentQuestion);
        int answer = curQuestion.getCorrectAnswer();
        if (answer != mSelectedAnswer) {
            onIncorrectAnswer();
            mScoreView.setScore(0);
        } else {
            mTotalScore += mQuestionScore;
            onCorrectAnswer();
        }

        // Restored to the maximum so the next question starts from full score.
        mQuestionScore = mQuestionMaxScore;
        mAnswersView.showAnswerResult(mSelectedAnswer, answer);

        mMainHandler.postDelayed(mNextQuestionTask, phase);
    }

    private void scheduleSponsorView(int currentQuestion) {
        // Sums the expected time until this question's gap ends: q+1 titles, q questions, q 2000
        // ms results and the extra first-question second. With titles 3000 and questions 10000,
        // question 1 gives 6000 + 10000 + 2000 + 1000 = 19000, so an offset of 17500 gives a delta
        // of -1500 and a 1500 ms wait.
        long showSponsor = (currentQuestion + 1) * mTriviaGame.getQuestionTitleDisplayDuration();
        long showQuestions = currentQuestion * mTriviaGame.getQuestionDisplayDuration();
        long showResults = currentQuestion * 2000L;
        long showInitSponsor = currentQuestion > 0 ? 1000L : 0L;

        long offset = System.currentTimeMillis() - mTriggerTime - mDelay;
        long delta = offset - showSponsor - showQuestions - showResults - showInitSponsor;

        Log.d(TAG, "Sponsor view delay: " + delta);
        // An early clock waits until the planned time; a late clock shows the question at once.
        mMainHandler.postDelayed(
                () -> showQuestion((int) mTriviaGame.getQuestionDisplayDuration()),
                Math.max(0, -delta));
    }

    private void scheduleInitQuestion() {
        long headerPhase = mTriviaGame.getQuestionTitleDisplayDuration();
        long questionPhase = mTriviaGame.getQuestionDisplayDuration();

        mCurrentQuestion = 0;
        // The offset is how far the clock is past the start of the schedule, and it is negative
        // before it.
        long offset = System.currentTimeMillis() - mTriggerTime - mDelay;

        // Inside the first title phase, the gap is shown for the rest of it, e.g. an offset of
        // -2000 with titles of 3000 waits 5000 ms.
        if (offset < headerPhase) {
            showGapLayout();
            Log.d(TAG, "Start from beginning: " + offset);
            mMainHandler.postDelayed(
                    () -> showQuestion((int) questionPhase),
                    Math.abs(offset - headerPhase));
            return;
        }

        Log.d(TAG, "Skip initial question delay: " + offset);
        // Otherwise subtracts phase lengths (title, the first question's extra second, question,
        // 2000 ms result) until the offset falls inside one. With titles 3000 and questions 10000,
        // an offset of 15500 becomes 12500, 11500, then 1500, which lands in question 0's result
        // with 500 ms left.
        while (offset > 0) {
            // A tone heard after the last question's result ends the game at once.
            if (mCurrentQuestion >= mTriviaGame.getQuestions().size()) {
                finishGame();
                break;
            }
            // Inside a title phase, the gap is shown and the question waits for the rest of that
            // phase.
            if (offset <= headerPhase) {
                // Before question and in sponsor layout
                Log.d(TAG, "Sponsor view for question: " + mCurrentQuestion);
                showGapLayout();
                mMainHandler.postDelayed(() -> showQuestion((int) questionPhase), headerPhase - offset);
                break;
            }

            offset -= headerPhase;
            if (mCurrentQuestion == 0) {
                offset -= 1000;
            }
            Log.d(TAG, "Skip sponsor view: " + offset);

            if (offset <= questionPhase) {
                Log.d(TAG, "Show question: " + mCurrentQuestion + " for " + (questionPhase - offset));
                // Joined mid-question: the question shows with only its remaining time.
                showQuestion((int) (questionPhase - offset));
                break;
            }

            offset -= questionPhase;

            Log.d(TAG, "Skip question " + mCurrentQuestion + ": " + offset);
            if (offset <= 2000) {
                Log.d(TAG, "Show question " + mCurrentQuestion + " result: " + (2000 - offset));
                // Joined during a reveal: no answer was given, so it counts as unanswered, and the
                // next question follows after the remaining reveal time.
                onQuestionTimeout(2000 - offset);
                break;
            } else {
                offset -= 2000;
                Log.d(TAG, "Skip question " + mCurrentQuestion + " result: " + offset);
            }

            // The whole question, with its title and result, was skipped.
            mCurrentQuestion++;
        }
    }

    private void initCountDownColors() {
        int color;
        // Reapplied at each question and at loading, and only for colours the game configures.
        if ((color = mTriviaGame.getTimerViewColorNormal()) != TriviaGame.INVALID_COLOR) {
            mCountDownBar.setBackgroundColor(color);
        }

        if ((color = mTriviaGame.getTimerViewColorForeground()) != TriviaGame.INVALID_COLOR) {
            mCountDownBar.setProgressColor(color);
        }

        if ((color = mTriviaGame.getTimerViewColorExpiring()) != TriviaGame.INVALID_COLOR) {
            mCountDownBar.setTimeExpiringColor(color);
        }
    }
}
