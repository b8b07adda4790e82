/*
 * Loads CUE data as LiveData on the IO dispatcher from a local cache, the network, or both,
 * turning JSON into CUEData through CueDataParser. get reads only the cache. fetch reads only the
 * network and writes the raw JSON back to the cache once it parses. getDefault tries the cache
 * first and falls back to fetch. Each LiveData emits at most one value and emits nothing when
 * loading or parsing gives null.
 */
package com.selrodor.live.repository.datasource

import android.content.Context
import android.util.Log
import androidx.lifecycle.liveData
import com.selrodor.live.model.CUEData
import com.selrodor.live.repository.ApiKeyStore
import kotlinx.coroutines.Dispatchers

internal class CUEDataRepository @JvmOverloads constructor(
    private val context: Context,
    private val localData: LocalDataSource = LocalDataSource(context),
    private val networkData: NetworkDataSource = NetworkDataSource(context),
    private val parser: CueDataParser = CueDataParser(context)
) {

    private val debugEnabled = false
    private val tag = "CUEDataRepository"

    fun get() = liveData(context = Dispatchers.IO) {

        if (debugEnabled) Log.i(tag, "get")

        val cacheJson = localData.loadData()

        if (cacheJson != null) {

            if (debugEnabled) {
                Log.i(tag, "CUE data loaded from cache")
            }

            val cueData = parser.parseData(cacheJson)

            if (cueData != null) {
                emit(cueData)
            }
        }
    }

    /**
     * Emits the cached data where it parses, and otherwise whatever fetch emits, so that a first
     * start gets the data from the network.
     */
    fun getDefault() = liveData(context = Dispatchers.IO) {

        if (debugEnabled) Log.i(tag, "getDefault")

        val cueData = localData.loadData()?.let { parser.parseData(it) }

        // emitSource forwards the fetch LiveData, so getDefault also stays empty when both the
        // cache and the network fail.
        if (cueData != null) emit(cueData) else emitSource(fetch())
    }

    @JvmOverloads
    fun fetch(apiKey: String = ApiKeyStore.instance.apiKey) = liveData(context = Dispatchers.IO) {

        if (debugEnabled) Log.i(tag, "fetch")

        val networkJson = networkData.fetchData(apiKey)

        if (networkJson != null) {

            if (debugEnabled) {
                Log.i(tag, "CUE data loaded from network")
            }

            val cueData = parser.parseData(networkJson)

            if (cueData != null) {

                // Written only after a successful parse, so network JSON that does not parse never
                // replaces the cached copy.
                localData.writeData(networkJson)

                if (debugEnabled) {
                    Log.i(tag, "CUE data cached")
                }

                emit(cueData)
            }
        }
    }
}
