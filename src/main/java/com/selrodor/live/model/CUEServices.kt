/*
 * Holds the service lists that Gson reads from one JSON object, with each list optional.
 */
package com.selrodor.live.model

import com.selrodor.live.model.lightshow.LightShow
import com.selrodor.live.model.live.LiveController
import com.selrodor.live.model.selfiecam.SelfieCam
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.model.upn.CUEUpnContainer
import com.google.gson.annotations.SerializedName

/**
 * Each field defaults to null, so an absent JSON key yields null rather than an empty list. The
 * key liveManagers fills liveControllers, and sectionList fills sections.
 */
data class CUEServices(
    @SerializedName("selfieCams")
    val selfieCams: List<SelfieCam>? = null,
    @SerializedName("lightShows")
    val lightShows: List<LightShow>? = null,
    @SerializedName("triviaGames")
    val triviaGames: List<TriviaGame>? = null,
    @SerializedName("upns")
    val upns: List<CUEUpnContainer>? = null,
    @SerializedName("liveManagers")
    val liveControllers: List<LiveController>? = null,
    @SerializedName("sectionList")
    val sections: Array<String>? = null
)
