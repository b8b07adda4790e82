/*
 * Holds one light-show flash entry read from JSON through Gson annotations, with getters that turn
 * the raw fields into ready values. Duration is converted from seconds to milliseconds, colour
 * strings are parsed once and then cached, the three probabilities are packed into one array, and
 * a single section or a section list is merged into one set.
 */
package com.selrodor.live.model.lightshow

import android.graphics.Color
import com.google.gson.annotations.SerializedName

data class Flash(
    @SerializedName("type") val type: Short = -1,
    @SerializedName("time") val startTime: Long = 0,
    @SerializedName("duration") private val durationSec: Float = 0f,
    @SerializedName("url") val url: String? = null,
    @SerializedName("extension") val extension: Int? = null,
    @SerializedName("percentage") val percentage: Float? = 0f,
    @SerializedName("primaryProb") private val primaryProb: Float = 0f,
    @SerializedName("secondaryProb") private val secondaryProb: Float = 0f,
    @SerializedName("tertiaryProb") private val tertiaryProb: Float = 0f,
    @SerializedName("intensity") val intensity: Float = 0f,
    @SerializedName("volume") val volume: Float = 0f,
    @SerializedName("section") val section: String? = null,
    @SerializedName("sectionList") private val sectionsSrc: Set<String>? = null,
    @SerializedName("colors") private val colorsString: Array<String>? = null,
) {
    /**
     * Converts seconds to milliseconds and drops any fractional part: 1.5 becomes 1500, and 0.0004
     * becomes 0.
     */
    val duration get() = (durationSec * 1000).toLong()

    val colors
        get() = if (colorsString == null) {
            null
        } else {
            // The first read parses the strings and stores the result, so later reads return the
            // same array without parsing again.
            if (parserColors == null) {
                IntArray(colorsString.size) {
                    Color.parseColor(colorsString[it])
                }.also {
                    parserColors = it
                }
            } else parserColors
        }

    val probabilities get() = floatArrayOf(primaryProb, secondaryProb, tertiaryProb)

    /**
     * A non-null list wins over the single field. With only section "A" the result is {"A"}, and
     * with neither field set it is an empty set.
     */
    val sections get() = sectionsSrc ?: section?.run(::setOf) ?: emptySet()

    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    private var parserColors: IntArray? = null
}
