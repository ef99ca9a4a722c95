/*
 * Immutable value holding a title, message, two string lists, an interval and a validity flag.
 */
package com.lorrito.xiaoyadroid.models

data class Ads (
    val title: String,
    val message: String,
    val actionTitle: List<String>,
    val action: List<String>,
    val repeatTimeInterval: Int,
    val isValid: Boolean
)
