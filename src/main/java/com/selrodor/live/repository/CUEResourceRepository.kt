/*
 * Gathers the resource URLs named by parsed CUE data and passes them to ResourceUrls.applyUrls,
 * and separately prefetches one URL at a time, each returned as a LiveData that runs on the IO
 * dispatcher. cacheResources first takes the data's own top-level URLs, then walks light shows,
 * selfie cams and trivia games. It keeps a service's URLs only when filtering is off or
 * TriggerFilter finds one of the triggers from buildTriggerList on it. prefetch classifies a URL
 * through CUEResourcesUtils and emits a CUEResource recording whether it loaded.
 */
package com.selrodor.live.repository

import android.content.Context
import android.content.res.Resources
import android.util.Log
import androidx.lifecycle.liveData
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.utils.content.CUEResourcesUtils
import com.selrodor.live.utils.content.ResourceUrls
import com.selrodor.live.utils.content.TriggerFilter
import kotlinx.coroutines.Dispatchers

class CUEResourceRepository(private val context: Context) {

    /**
     * Collects every URL to cache from the data and its services, then emits the result of caching
     * them. Runs on the IO dispatcher, because image prefetches block until they are cached.
     */
    fun cacheResources(cueData: CUEData) = liveData(Dispatchers.IO) {

        val resources = context.resources
        // When filtering is on, only services matching the demo triggers are cached
        val isFilterEnabled = TriggerFilter.isApiKeyValid(ApiKeyStore.instance.apiKey)
        // A set, so a URL named both by the data and by a service, or by two services, is
        // collected only once.
        val cacheUrls = mutableSetOf<String>()

        // Null is skipped by the safe call and an empty string by takeUnless, so only non-empty
        // URLs enter the set.
        cueData.clientImageUrl?.takeUnless { it.isNullOrEmpty() }?.let { cacheUrls += it }
        cueData.demoTriggerLightShow?.takeUnless { it.isNullOrEmpty() }?.let { cacheUrls += it }
        cueData.demoTriggerSelfieCam?.takeUnless { it.isNullOrEmpty() }?.let { cacheUrls += it }

        cueData.demoTriggerLightShow?.takeUnless { it.isNullOrEmpty() }?.let { cacheUrls += it }
        cueData.demoTrackUrl?.takeUnless { it.isNullOrEmpty() }?.let { cacheUrls += it }

        cueData.services?.let { services ->

            services.lightShows?.let { lightShows ->
                val triggers = buildTriggerList(
                    resources = resources,
                    sourceTrigger = cueData.demoTriggerLightShow,
                    triggerSet = R.string.cue_demo_ls_trigger_03
                )
                // With filtering on, a light show is kept only if it carries the resource trigger
                // or demoTriggerLightShow; with filtering off, every light show's URLs are added.
                lightShows.forEach { lightShow ->
                    if (!isFilterEnabled || TriggerFilter.hasTriggerIn(lightShow, triggers)) {
                        cacheUrls.addAll(ResourceUrls.lightShowUrls(context, lightShow))
                    }
                }
            }

            services.selfieCams?.let { selfieCams ->
                val triggers = buildTriggerList(
                    resources = resources,
                    sourceTrigger = cueData.demoTriggerSelfieCam,
                    triggerSet = R.string.cue_demo_sc_trigger_03
                )
                selfieCams.forEach { selfieCam ->
                    if (!isFilterEnabled || TriggerFilter.hasTriggerIn(selfieCam, triggers)) {
                        cacheUrls.addAll(ResourceUrls.selfieCamUrls(context, selfieCam))
                    }
                }
            }

            services.triviaGames?.let { triviaGames ->
                val triggers = buildTriggerList(
                    resources = resources,
                    sourceTrigger = cueData.demoTriggerTrivia,
                    triggerSet = R.string.cue_demo_trivia_trigger_03
                )
                triviaGames.forEach { triviaGame ->
                    if (!isFilterEnabled || TriggerFilter.hasTriggerIn(triviaGame, triggers)) {
                        cacheUrls.addAll(ResourceUrls.triviaGameUrls(context, triviaGame))
                    }
                }
            }
        }
        // Emits exactly once, after every service list has been scanned, and the value observers
        // get is whatever applyUrls returns.
        emit(ResourceUrls.applyUrls(context, cacheUrls))
    }

    fun prefetch(url: String) = liveData(Dispatchers.IO) {
        val type = CUEResourcesUtils.getResourceType(url = url)
        // An "unknown" type is reported as not loaded without calling prefetch, even when the URL
        // is empty.
        val resource = if (type == "unknown") {
            CUEResource(url = url, type = type, isLoaded = false)
        } else if (url.isNotEmpty()) {
            val loaded = CUEResourcesUtils.prefetch(context = context, url = url)
            CUEResource(url = url, type = type, isLoaded = loaded)
        } else {
            // A known type with an empty URL yields null, so this LiveData emits nothing at all.
            null
        }
        resource?.let {
            if (debugEnabled) Log.i(LOG_TAG, "Loaded resource: $resource")
            emit(it)
        }
    }

    data class CUEResource(val url: String, val type: String, val isLoaded: Boolean)

    // Built-in demo trigger from resources, plus the data's own trigger if present
    private fun buildTriggerList(resources: Resources, sourceTrigger: String?, triggerSet: Int): MutableList<String> {
        /**
         * The resource trigger always comes first, so with sourceTrigger null the list holds one
         * entry and otherwise two.
         */
        val triggers = listOf(resources.getString(triggerSet)).toMutableList()
        sourceTrigger?.let { triggers.add(it) }
        return triggers
    }

    companion object {
        private const val LOG_TAG = "DownloadResourceRepo"
        /**
         * Because this is false, the Log.i call in prefetch never runs.
         */
        private val debugEnabled = false
    }
}
