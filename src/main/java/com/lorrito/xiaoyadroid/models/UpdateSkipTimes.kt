/*
 * Holds a skip count with its date-time as plain text, serializable through kotlinx.serialization.
 */
package com.lorrito.xiaoyadroid.models

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSkipTimes(
    val skipTimes: Int, val skipDateTime: String
)
