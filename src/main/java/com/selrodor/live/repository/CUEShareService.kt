/*
 * Uploads one photo as a background job. The job's extras name the service, URL, file and type. On
 * a network executor the file is Base64-encoded and posted as JSON with a random 15-character
 * device id. A failure leads to a new job with an incremented counter, until MAX_RETRIES is
 * reached. Every outcome calls jobFinished with needsReschedule false, so retries come only from
 * scheduleRetry and never from the dispatcher.
 */
package com.selrodor.live.repository

import android.os.Bundle
import android.util.Log
import com.selrodor.live.utils.AppExecutors
import com.selrodor.live.utils.BitmapUtils
import com.selrodor.live.utils.content.FileSaver
import com.selrodor.live.utils.content.HttpClient.HttpClientFactory
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.util.UUID

class CUEShareService : JobService() {

    private val gson = Gson()

    /**
     * AppExecutors must be initialised here, before onStartJob calls getInstance.
     */
    override fun onCreate() {
        super.onCreate()
        AppExecutors.init()
    }

    override fun onStartJob(job: JobParameters): Boolean {
        AppExecutors.getInstance().networkIO.execute {
            val data = job.extras
            if (data == null) jobFinished(job, false)
            else {
                val retryCount = data.getInt(ARG_RETRY_COUNT, 0)
                val serviceId = data.getString(ARG_SERVICE_ID)
                val url = data.getString(ARG_URL)
                val photoStr = data.getString(ARG_DATA)
                val photoType = data.getString(ARG_TYPE)
                if (serviceId != null && url != null && photoStr != null && photoType != null) {
                    try {
                        if (debugLogging) Log.i(TAG, "Attempt to send a photo #$retryCount")
                        val response = sendPhoto(serviceId, url, photoType, photoStr)
                        // A null response means encoding returned null. The job ends without a
                        // retry.
                        if (response == null) jobFinished(job, false)
                        else {
                            response.close()
                            // isSuccessful accepts any 2xx code, but only exactly 200 counts as
                            // sent.
                            if (response.isSuccessful && response.code == 200) {
                                if (debugLogging) Log.i(TAG, "Photo has been successfully sent to video board")
                                jobFinished(job, false)
                            } else if (retryCount + 1 < MAX_RETRIES) {
                                if (debugLogging) Log.i(TAG, "Sending photo failed. Retry $retryCount: ${response.message}")
                                scheduleRetry(job, retryCount)
                            } else {
                                if (debugLogging) Log.i(TAG, "Sending photo failed. Skip: ${response.message}")
                                jobFinished(job, false)
                            }
                        }
                    } catch (e: Exception) {
                        if (debugLogging) Log.i(TAG, "Sending photo failed. Retry $retryCount", e)
                        scheduleRetry(job, retryCount)
                    }
                } else jobFinished(job, false)
            }
        }
        // The upload continues on the network executor; each path ends with jobFinished.
        return true
    }

    /**
     * Returning false asks the dispatcher not to reschedule a job that is stopped early.
     */
    override fun onStopJob(job: JobParameters): Boolean = false

    private fun sendPhoto(serviceId: String, url: String, type: String, photoStr: String): Response? =
        BitmapUtils.encodeFileToBase64(photoStr)?.let { photo ->
            val uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 15)
            val body = PhotoBody(serviceId, uuid, photo, type)
            Request.Builder()
                .post(RequestBody.create(HttpClientFactory.mediaType(), gson.toJson(body)))
                .url(url)
                .build()
                .let {
                    HttpClientFactory.createClient(120000L)
                        .newCall(it).execute()
                }
        }

    /**
     * Finishes the current run first, then queues a fresh job under the same tag with the next
     * count. The count is checked again here, because the exception path calls this without the
     * caller's check.
     */
    private fun scheduleRetry(job: JobParameters, retryCount: Int) {
        val retryCountNext = retryCount + 1
        jobFinished(job, false)
        if (retryCountNext < MAX_RETRIES) FileSaver.INSTANCE.schedule(
            this,
            job.tag,
            job.extras
                .let(::Bundle)
                .apply { putInt(ARG_RETRY_COUNT, retryCountNext) },
            RETRY_DELAY
        )
    }

    /**
     * The hyphenated JSON keys are set by SerializedName, since Kotlin property names cannot
     * contain hyphens.
     */
    private data class PhotoBody(
        @SerializedName("service-id") val serviceId: String,
        @SerializedName("device-id") val deviceId: String,
        @SerializedName("photo-bytes") val photo: String,
        @SerializedName("photo-type") val photoType: String
    )

    companion object {
        /**
         * While this stays false, every Log call in the class is skipped.
         */
        private val debugLogging = false
        private const val TAG = "CUEShareService"
        private const val ARG_RETRY_COUNT = "arg:try"
        private const val ARG_SERVICE_ID = "arg:serviceId"
        private const val ARG_URL = "arg:url"
        private const val ARG_DATA = "arg:data"
        private const val ARG_TYPE = "arg:mime"
        private const val RETRY_DELAY = 5
        private const val MAX_RETRIES = 3
    }
}
