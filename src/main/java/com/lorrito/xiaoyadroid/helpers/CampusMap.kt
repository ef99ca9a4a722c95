/*
 * Fetches a JSON list of campus buildings with their coordinates and works out which building a
 * free-text location string refers to. load must finish before getGeoLocation can match anything,
 * because both share the locations list: load appends to it and getGeoLocation reads a sorted copy
 * of it.
 */
package com.lorrito.xiaoyadroid.helpers

import com.lorrito.xiaoyadroid.models.GeoLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.jsoup.Connection
import org.jsoup.Jsoup

object CampusMap {
    val locations: ArrayList<Pair<String, GeoLocation>> = ArrayList()

    // Longest building names are tried first so that the most specific match wins
    fun getGeoLocation(location: String): GeoLocation? {
        // toList copies the list before sorting, so the shared list keeps its order. For example,
        // given "Teaching Building 2 Room 101" and the names "Teaching Building" and "Teaching
        // Building 2", the longer name is checked first and returned.
        locations.toList().sortedByDescending { it.first.length }.forEach {
            if (location.contains(it.first)) {
                return it.second
            }
        }

        // Returns null when no name is a substring of location, including when load has not filled
        // the list yet.
        return null
    }

    suspend fun load() {
        // The blocking network call and the parsing run on the IO dispatcher, so the caller's
        // thread is not held up.
        withContext(Dispatchers.IO) {
            try {
                val s =
                    Jsoup.connect("https://203.0.113.10/BNU-Crow-Config/buildingLocation.json")
                        .method(Connection.Method.GET)
                        .ignoreContentType(true).execute().body()

                // Expects a top-level array of objects, each with buildingName and a nested
                // location object holding latitude and longitude.
                val array = JSONArray(s)

                for (i in 0 until array.length()) {
                    val jsonObject = array.getJSONObject(i)
                    val location = jsonObject.getJSONObject("location")
                    val name = jsonObject.getString("buildingName")
                    val latitude = location.getDouble("latitude")
                    val longitude = location.getDouble("longitude")

                    // Entries are appended, not replaced. If parsing fails partway, the entries
                    // added before the failure remain and the error is dropped by the catch.
                    locations.add(Pair(name, GeoLocation(latitude, longitude)))
                }
            } catch (e: Exception) {
                // ignore
            }

        }
    }
}
