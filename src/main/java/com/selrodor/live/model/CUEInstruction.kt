/*
 * Holds an optional title and subtitle, with an image defaulting to 0.
 */
package com.selrodor.live.model

data class CUEInstruction(
    val title: String?,
    val subtitle: String?,
    val image: Int = 0
)
