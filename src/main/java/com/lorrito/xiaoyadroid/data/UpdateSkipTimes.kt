/*
 * Serializable pair of a skip count and a date-time kept as a plain string.
 */
package com.lorrito.xiaoyadroid.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSkipTimes(
    val skipTimes: Int,
    val skipDateTime: String
)
