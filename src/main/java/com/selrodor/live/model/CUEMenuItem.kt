/*
 * Gson fills title, url and nullable icon from JSON keys cellTitle, urlString and iconPath.
 */
package com.selrodor.live.model

import com.google.gson.annotations.SerializedName

data class CUEMenuItem(
    @SerializedName("cellTitle")
    val title: String,
    @SerializedName("urlString")
    val url: String,
    @SerializedName("iconPath")
    val icon: String?
)
