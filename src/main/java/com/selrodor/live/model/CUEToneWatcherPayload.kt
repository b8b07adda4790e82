/*
 * Carries a trigger and an API key, with a timestamp defaulting to creation time.
 */
package com.selrodor.live.model

import com.selrodor.live.utils.TimeUtils

/**
 * JvmOverloads gives Java callers a two-argument constructor that computes the timestamp.
 */
data class CUEToneWatcherPayload @JvmOverloads constructor(
    val trigger: String,
    val apiKey: String,
    val timestamp: Long = TimeUtils.INSTANCE.getTrueTimeMillis()
)
