/*
 * Sends user details and game scores as JSON POSTs to URLs taken from string resources, and
 * reports outcomes through single-fire LiveData. User details go through the shared network
 * executor. Scores go through a private HandlerThread that startWorker must create first. After a
 * score submit succeeds, a delayed leaderboard task on that same handler polls for the rank,
 * reposting itself until a rank arrives or the configured timeout passes. Each result kind has one
 * shared LiveData, so overlapping calls deliver into the same stream.
 */
package com.selrodor.live.repository

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import com.selrodor.live.StringRes
import com.selrodor.live.analytics.Analytics
import com.selrodor.live.analytics.AnalyticsEvent
import com.selrodor.live.utils.AppExecutors
import com.selrodor.live.utils.content.HttpClient
import com.selrodor.live.viewmodel.events.SingleLiveEvent
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Random

/**
 * will hold context
 */
class ScoreRepository(context: Context) {
    private val submitScoreUrl: String = context.getString(StringRes.cue_trivia_submit_score_url)
    private val leaderboardUrl: String = context.getString(StringRes.cue_trivia_leaderboard_url)
    private val userDetailsUrl: String = context.getString(StringRes.cue_trivia_user_details_url)
    /**
     * Only the application context is stored; the leaderboard task uses it for analytics.
     */
    private val appContext = context.applicationContext
    private val gson = Gson()
    /**
     * Seeded with the current time; it supplies the random jitter added to the rank query delay.
     */
    private val random: Random = Random(System.currentTimeMillis())
    /**
     * Both events are returned by every call to their submit method; null means a network failure
     * or a second failed score submit.
     */
    private val userInfoResult = SingleLiveEvent<Boolean>()
    private val scoreResult = SingleLiveEvent<Results>()

    /**
     * Null until startWorker runs and again after stopWorker; submitScore and the leaderboard
     * retries post through it.
     */
    private var workerHandler: Handler? = null

    /**
     * Blocks until the server answers, so it must run on a worker or executor thread, and the
     * caller must close the returned response; network errors surface as IOException.
     */
    private fun performPost(url: String, json: String): Response {
        val httpClient = HttpClient.HttpClientFactory.createClient(30000L)
        // Request builder: post body, set url, build
        val request = Request.Builder()
                .post(json.toRequestBody(JSON_MEDIA_TYPE))
                .url(url)
                .build()
        return httpClient.newCall(request)
                .execute()
    }

    /**
     * Quitting the old looper first means repeated calls leave a single live worker; its pending
     * tasks are discarded.
     */
    fun startWorker() {
        workerHandler?.looper?.quit()

        val workerThread = HandlerThread("ScoreRepository")
        workerThread.start()
        workerHandler = Handler(workerThread.looper)
    }

    /**
     * Clears queued submit and leaderboard tasks before quitting; a task already running finishes,
     * but its retry finds a null handler and is not reposted.
     */
    fun stopWorker() {
        workerHandler?.removeCallbacksAndMessages(null)
        workerHandler?.looper?.quit()
        workerHandler = null
    }

    /**
     * Runs on the shared executor, so it works whether or not the worker has been started.
     */
    fun submitUserInfo(formData: FormData): LiveData<Boolean> {
        AppExecutors.getInstance().networkIO
                .execute {
                    try {
                        val json = gson.toJson(formData)
                        val response = performPost(userDetailsUrl, json)

                        // isSuccessful comes from the status code, so it can still be read after
                        // the response is closed.
                        response.close()
                        if (DEBUG) Log.d(TAG, "Submit user info: ${response.isSuccessful}")
                        userInfoResult.postValue(response.isSuccessful)
                    } catch (e: IOException) {
                        Log.w(TAG, "Failed to send user data", e)
                        // Null marks a network failure, as opposed to false for an unsuccessful
                        // HTTP status.
                        userInfoResult.postValue(null)
                    }
                }

        return userInfoResult
    }

    /**
     * Returns at once; without a worker nothing is posted for this call.
     */
    fun submitScore(bundle: SubmitBundle): LiveData<Results> {
        val handler: Handler? = workerHandler
        if (handler == null) {
            return scoreResult
        }

        handler.post {
            val startTime = System.currentTimeMillis()
            try {
                val scoreData = bundle.mScoreData
                val config = bundle.mConfig
                val submitScoreJson = gson.toJson(scoreData)

                // Allows two attempts: a first non-2xx, non-417 reply drops this to 1 and loops,
                // and a second drops it to 0 and posts null.
                var submitCountDown = 2
                while (submitCountDown > 0) {
                    val submitScoreResponse = performPost(submitScoreUrl, submitScoreJson)
                    val responseBody = submitScoreResponse.body
                    // The body is read only for debug logging, before the response is closed.
                    if (DEBUG && responseBody != null) {
                        Log.d(TAG, "Submit response: ${responseBody.string()}")
                    }
                    submitScoreResponse.close()

                    if (submitScoreResponse.isSuccessful) {
                        break
                    }
                    // A 417 reply ends without a retry, reporting the timeout rank as a
                    // non-winner.
                    if (submitScoreResponse.code == 417) {
                        scoreResult.postValue(Results(Rank.timeoutRank(), false))
                        return@post
                    }
                    if (--submitCountDown == 0) {
                        scoreResult.postValue(null)
                        return@post
                    }
                }

                // Time already spent submitting, retries included, which shortens the wait.
                val localDelay = System.currentTimeMillis() - startTime
                // Wait so the rank query lands about mRankDelay after the first submit, plus a
                // random jitter below mMaxDelay, e.g. 5000 - 300 + 0..1999 gives 4700..6699 ms.
                // mMaxDelay must fit an Int; a max delay of 0 adds no jitter.
                val delay = config.mRankDelay - localDelay + (if (config.mMaxDelay > 0) random.nextInt(config.mMaxDelay.toInt()) else 0)
                // startTime is passed on so the leaderboard timeout counts from the first submit,
                // not from the first rank query.
                handler.postDelayed(createLeaderboardTask(scoreData, config, startTime), delay)
            } catch (e: IOException) {
                // A network failure posts null, as a second failed submit does.
                Log.w(TAG, "Failed to send score", e)
                scoreResult.postValue(null)
            }
        }
        return scoreResult
    }

    private fun createLeaderboardTask(data: ScoreData, config: SubmitConfig, startTime: Long): Runnable {
        return LeaderboardTask(data, this, startTime, config)
    }

    data class SubmitBundle(val mConfig: SubmitConfig, val mScoreData: ScoreData)

    /**
     * mRankDelay, mRankRetry and mTimeout are milliseconds, compared with currentTimeMillis or
     * passed to postDelayed. mWinners is the highest rank that still wins, and the analytics step
     * checks mType against "trivia".
     */
    @Keep
    data class SubmitConfig(
        val mIsDemo: Boolean,
        val mType: String,
        val mWinners: Int,
        val mRankDelay: Long,
        val mRankRetry: Long,
        val mMaxDelay: Long,
        val mTimeout: Long
    )

    /**
     * The JvmName gives Java callers getWinner() instead of isWinner().
     */
    data class Results(val rank: Rank, @get:JvmName("getWinner") val isWinner: Boolean)

    /**
     * Serialized as the body of the user details POST under the JSON keys shown.
     */
    @Keep
    class FormData(
        @SerializedName("name") val fullname: String,
        @SerializedName("email") val email: String,
        @SerializedName("phone") val phone: String,
        @SerializedName("deviceId") val deviceId: String,
        @SerializedName("serviceId") val gameId: Int
    )

    @Keep
    data class ScoreData(
        @SerializedName("serviceId") val mGameId: Int,
        @SerializedName("deviceId") val mDeviceId: String,
        @SerializedName("score") private val mScore: Int,
        @SerializedName("triviaGameLastModified") private val mLastModified: Long
    )

    /**
     * The leaderboard request sends only the game and device ids.
     */
    @Keep
    private data class LeaderboardData(
        @SerializedName("serviceId") private val mGameId: Int,
        @SerializedName("deviceId") private val mDeviceId: String
    )

    @Keep
    data class Rank(
        @SerializedName("rank") val rank: Int,
        @SerializedName("of") val of: Int
    ) {
        companion object {
            /**
             * MIN_VALUE with an "of" of 0 marks a timeout rather than a real rank.
             */
            private const val TIMEOUT_RANK = Integer.MIN_VALUE

            fun timeoutRank(): Rank {
                return Rank(TIMEOUT_RANK, 0)
            }
        }
    }

    /**
     * Reposts itself on the repository's worker handler until it posts a result.
     */
    private class LeaderboardTask(
        private val data: ScoreData,
        private val repository: ScoreRepository,
        private val startTime: Long,
        private val config: SubmitConfig
    ) : Runnable {

        override fun run() {
            try {
                val leaderboardData = LeaderboardData(data.mGameId, data.mDeviceId)
                val json = repository.gson.toJson(leaderboardData)
                val response = repository.performPost(repository.leaderboardUrl, json)
                // Only status 200 is parsed; any other reply, including another 2xx, takes the
                // retry or timeout branch.
                if (response.isSuccessful && response.code == 200) {
                    // string() consumes and closes the body, so no separate close is needed here.
                    val responseJson = response.body!!.string()

                    if (DEBUG && response.body != null) {
                        Log.d(TAG, "Leaderboard response: $responseJson")
                    }
                    val leaderboard = repository.gson.fromJson(responseJson, Rank::class.java)
                    // For example, with mWinners 5 a rank of 3 wins and a rank of 6 does not.
                    val winner = leaderboard.rank <= config.mWinners
                    if (DEBUG) Log.d(TAG, "Winner: $winner")
                    repository.scoreResult.postValue(Results(leaderboard, winner))
                } else {
                    response.close()
                    // With mTimeout 20000 and mRankRetry 2000, failed queries repeat about every 2
                    // s until more than 20 s have passed since the first submit.
                    if (System.currentTimeMillis() - startTime > config.mTimeout) {
                        if (DEBUG) Log.d(TAG, "Leaderboard request timeout: ${response.code}")

                        // The timeout event is tracked only for trivia, with a separate name for
                        // demo games.
                        if (config.mType == "trivia") {
                            Analytics.trackEvent(
                                    repository.appContext,
                                    AnalyticsEvent.Builder(if (config.mIsDemo) "trivia_timeout_demo" else "trivia_timeout")
                                            .addParam("service", data.mGameId.toString())
                                            .build()
                            )
                        }
                        repository.scoreResult.postValue(Results(Rank.timeoutRank(), false))
                    } else {
                        if (DEBUG) Log.d(TAG, "Leaderboard request failed: ${response.code}")
                        // If stopWorker has cleared the handler, the chain stops here and no
                        // result is posted.
                        repository.workerHandler?.postDelayed(this, config.mRankRetry)
                    }
                }
            } catch (e: IOException) {
                // A network failure here ends the retry chain and posts null.
                Log.w(TAG, "Failed to send score", e)
                repository.scoreResult.postValue(null)
            }
        }
    }

    companion object {
        private const val TAG = "ScoreRepository"

        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * When false, debug logs are skipped, including logging of response bodies.
         */
        private val DEBUG = false
    }
}
