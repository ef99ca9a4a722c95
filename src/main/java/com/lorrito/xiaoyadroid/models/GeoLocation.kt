/*
 * Immutable pair of latitude and longitude, both stored as Double.
 */
package com.lorrito.xiaoyadroid.models

data class GeoLocation(
    val latitude: Double,
    val longitude: Double
)
