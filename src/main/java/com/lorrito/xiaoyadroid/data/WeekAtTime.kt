/*
 * Serializable pairing of a week number with a date kept as a plain string.
 */
package com.lorrito.xiaoyadroid.data

import kotlinx.serialization.Serializable

@Serializable
data class WeekAtTime(
    val week: Int,
    val date: String
) {}
