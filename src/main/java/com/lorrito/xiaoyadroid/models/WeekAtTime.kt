/*
 * Pairs a week number with a date string, serializable through kotlinx.serialization.
 */
package com.lorrito.xiaoyadroid.models

import kotlinx.serialization.Serializable

@Serializable
data class WeekAtTime(val week: Int, val date: String)
