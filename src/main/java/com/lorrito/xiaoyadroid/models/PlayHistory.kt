/*
 * Holds a title and URL, and @Serializable lets kotlinx.serialization encode and decode it.
 */
package com.lorrito.xiaoyadroid.models

import kotlinx.serialization.Serializable

@Serializable
data class PlayHistory(
    val title: String,
    val url: String,
)
