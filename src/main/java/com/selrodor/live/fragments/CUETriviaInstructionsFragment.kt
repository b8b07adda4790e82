/*
 * Shows the trivia instructions screen with a countdown, then replaces itself with
 * CUETriviaGameFragment in the same container. onCUEDataUpdate fills the labels from cueData,
 * falling back to string resources, and picks the first trivia game the tone triggers. It then
 * computes the time left and calls startCountDown. The timer updates a progress bar and seconds
 * text every few milliseconds and fires two one-time ending actions near the end. Music volume is
 * normalized in onResume and restored in onPause, and the timer and strobes are stopped in
 * onDetach.
 */
package com.selrodor.live.fragments

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.Keep
import com.selrodor.live.R
import com.selrodor.live.analytics.Analytics
import com.selrodor.live.analytics.AnalyticsEvent
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.utils.SupportFragmentUtils
import com.selrodor.live.utils.content.StrobeHelper
import com.selrodor.live.utils.content.TriggerFilter
import com.selrodor.live.utils.content.VolumeHelper
import java.util.concurrent.TimeUnit

@Keep
class CUETriviaInstructionsFragment : BaseCameraFragment() {

    private lateinit var titleLabel: TextView
    private lateinit var bodyRightFirstLabel: TextView
    private lateinit var bodyRightSecondLabel: TextView
    private lateinit var bodyRightThirdLabel: TextView
    private lateinit var bodyLeftFirstLabel: TextView
    private lateinit var bodyLeftSecondLabel: TextView
    private lateinit var bodyLeftThirdLabel: TextView
    private lateinit var countDownProgressBar: ProgressBar
    private lateinit var countDownProgressText: TextView
    /**
     * Only one timer is kept; resetCountDown cancels it before a new one is created.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * isEnding and isStrobing are never cleared, so each ending action runs at most once per
     * fragment instance, even if a later data update restarts the countdown.
     */
    private var isEnding = false
    private var isStrobing = false
    /**
     * Stays -1 until onResume stores the value returned by normalizeMusicVolume; onPause then
     * replaces it with what restoreMusicVolume returns.
     */
    private var previousVolume = -1
    private var isTorchDisabled = false

    companion object {
        private const val TAG = "CUETriviaInstructionsFr"
        /**
         * Tick interval in milliseconds, passed as the CountDownTimer interval.
         */
        private const val COUNT_DOWN_INTERVAL = 5
        /**
         * Both thresholds are compared against the milliseconds remaining, not the milliseconds
         * elapsed.
         */
        private const val ENDING_TRIVIA_TIMEOUT: Long = 5000
        private const val ENDING_STROBE_TIMEOUT: Long = 3000

        @JvmStatic
        fun newInstance(tone: CUETone): CUETriviaInstructionsFragment = CUETriviaInstructionsFragment().apply {
            // onFinish forwards this whole bundle to CUETriviaGameFragment.newInstance.
            arguments = Bundle(1).apply {
                putParcelable("cue:tone", tone)
            }
        }
    }

    private fun resetCountDown() {
        // Clears any active countDownTimers.
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * countDownInterval is in milliseconds. Each call logs an analytics event and discards any
     * running timer before starting a new one.
     */
    private fun startCountDown(countDownInterval: Long) {
        Analytics.trackEvent(
            requireContext(),
            AnalyticsEvent.Builder(if (tone.isDemo) "trivia_demo" else "trivia")
                .addParam("trigger", tone.trigger)
                .build()
        )
        resetCountDown()
        // The bar runs from 0 to the interval; with a 12000 ms interval and 9000 ms left, progress
        // is 3000.
        countDownProgressBar.max = countDownInterval.toInt()
        countDownProgressBar.secondaryProgress = countDownInterval.toInt()
        countDownTimer = object : CountDownTimer(countDownInterval, COUNT_DOWN_INTERVAL.toLong()) {
            override fun onFinish() {
                // The last onTick may come before zero, so the bar is filled explicitly here.
                countDownProgressBar.progress = countDownProgressBar.max
                // Bail early if we don't have the args to properly initialize the game
                val args = arguments ?: return
                val view = view ?: return
                // The parent's id is the container in which the game fragment replaces this one.
                val parentContainer = view.parent as ViewGroup
                // requireFragmentManager would throw if the fragment is no longer added.
                if (!isAdded) return
                SupportFragmentUtils.replaceFragment(
                    requireFragmentManager(),
                    parentContainer.id,
                    CUETriviaGameFragment.newInstance(args),
                    tag,
                    true
                )
            }

            override fun onTick(countdown: Long) {
                countDownProgressBar.progress = (countDownInterval - countdown).toInt()
                // toSeconds truncates, so 4999 ms left shows as 4.
                val secondsLeft = TimeUnit.MILLISECONDS.toSeconds(countdown)
                countDownProgressText.text =
                    getString(
                        R.string.trivia_game_instruction_countdown,
                        secondsLeft
                    )
                // This first holds once 5000 ms or less remain; isEnding keeps StrobeHelper.play
                // from being repeated on later ticks.
                if (countdown <= ENDING_TRIVIA_TIMEOUT && !isEnding) {
                    StrobeHelper.play(1, false)
                    isEnding = true
                }

                // Starts the camera strobe once 3000 ms or less remain, unless cueData set
                // disableTriviaFlash.
                if (countdown <= ENDING_STROBE_TIMEOUT && !isStrobing && !isTorchDisabled) {
                    cameraController.startStrobe(
                        0,
                        3000,
                        50
                    )
                    isStrobing = true
                }
            }
        }.also { it.start() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleLabel = view.findViewById(R.id.instructionalview_title)
        bodyRightFirstLabel = view.findViewById(R.id.instructionalview_bodyright1)
        bodyRightSecondLabel = view.findViewById(R.id.instructionalview_bodyright2)
        bodyRightThirdLabel = view.findViewById(R.id.instructionalview_bodyright3)
        bodyLeftFirstLabel = view.findViewById(R.id.instructionalview_bodyleft1)
        bodyLeftSecondLabel = view.findViewById(R.id.instructionalview_bodyleft2)
        bodyLeftThirdLabel = view.findViewById(R.id.instructionalview_bodyleft3)
        countDownProgressBar = view.findViewById(R.id.instructionalview_progress)
        countDownProgressText = view.findViewById(R.id.instructionalview_progress_text)
        view.findViewById<View>(R.id.instructionalview_progress_container).visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        previousVolume = VolumeHelper.normalizeMusicVolume(requireContext())
    }

    override fun onPause() {
        // The restored value is stored so that the next onResume starts from it.
        previousVolume = VolumeHelper.restoreMusicVolume(requireContext(), previousVolume)
        super.onPause()
    }

    override fun onDetach() {
        // Cancelling the timer here keeps onFinish from replacing fragments after detach.
        resetCountDown()
        StrobeHelper.stopAll()
        super.onDetach()
    }

    override fun isRunning(): Boolean
        = true

    override fun getCameraType(): Int
        = -1

    override fun isToneRequired(): Boolean
        = true

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.cue_fragment_trivia_instructions, parent, false)
    }

    /**
     * Each label uses the cueData text when it is non-null, otherwise a string resource.
     */
    override fun onCUEDataUpdate(cueData: CUEData) {
        isTorchDisabled = cueData.disableTriviaFlash
        val instructionalViewTitle = cueData.instructionalViewTitle
            ?: getString(R.string.trivia_game_instruction_title)
        titleLabel.text = instructionalViewTitle
        val instructionalViewBodyRight1 = cueData.instructionalViewBodyRight1
            ?: getString(R.string.trivia_game_instruction_01)
        bodyRightFirstLabel.text = instructionalViewBodyRight1
        val instructionalViewBodyRight2 = cueData.instructionalViewBodyRight2
            ?: getString(R.string.trivia_game_instruction_02)
        bodyRightSecondLabel.text = instructionalViewBodyRight2
        val instructionalViewBodyRight3 = cueData.instructionalViewBodyRight3
            ?: getString(R.string.trivia_game_instruction_03)
        bodyRightThirdLabel.text = instructionalViewBodyRight3
        val instructionalViewBodyLeft1 = cueData.instructionalViewBodyLeft1
            ?: getString(R.string.InstructionalViewBodyLeft1)
        bodyLeftFirstLabel.text = instructionalViewBodyLeft1
        val instructionalViewBodyLeft2 = cueData.instructionalViewBodyLeft2
            ?: getString(R.string.InstructionalViewBodyLeft2)
        bodyLeftSecondLabel.text = instructionalViewBodyLeft2
        val instructionalViewBodyLeft3 = cueData.instructionalViewBodyLeft3
            ?: getString(R.string.InstructionalViewBodyLeft3)
        bodyLeftThirdLabel.text = instructionalViewBodyLeft3
        // Returns without starting a countdown if no services, no trivia games, or no game
        // triggered by this tone.
        val triviaGame = cueData.services?.triviaGames?.firstOrNull {
            TriggerFilter.INSTANCE.isToneTriggered(
                it,
                tone
            )
        } ?: return
        val detectionLatency = TriggerFilter.getTriggerOffset(triviaGame, tone.trigger, tone.detectionLatency)
        // Time left until the tone's timestamp, minus the latency, plus the duration of the rules screen
        val countDownInterval =
            tone.timestamp - System.currentTimeMillis() - detectionLatency + triviaGame.rulesDisplayDuration
        startCountDown(countDownInterval)
    }
}
