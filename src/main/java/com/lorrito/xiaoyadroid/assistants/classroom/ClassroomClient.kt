/*
 * Fetches the list of buildings and each building's rooms from one JSON service, off the main
 * thread. Both calls go through get, which runs the request, checks the answer for an error field
 * and hands the parsed object to a reader lambda. As a result, every failure reaches the caller as
 * IOException.
 */
package com.lorrito.xiaoyadroid.assistants.classroom

import com.lorrito.xiaoyadroid.assistants.classroom.models.Building
import com.lorrito.xiaoyadroid.assistants.classroom.models.Room
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * The classroom service: buildings, and each building's rooms with today's twelve periods. No login.
 */
object ClassroomClient {
    private const val URL_SERVICE = "http://kxjs.bnu.edu.cn/api/"

    // The answer's JSON; the service's error, or a malformed answer, becomes IOException
    private suspend fun <T> get(path: String, read: (JSONObject) -> T): T = withContext(Dispatchers.IO) {
        // HTTP error statuses do not throw here, so the body of an error page still reaches the
        // JSON check below.
        val body = Jsoup.connect(URL_SERVICE + path).ignoreContentType(true).ignoreHttpErrors(true).execute().body()
        try {
            val json = JSONObject(body)
            if (json.has("error")) throw IOException(json.getString("error"))
            read(json)
        } catch (e: Exception) {
            // An IOException built from the error field passes through unchanged; any other
            // failure, such as a missing key, is wrapped in one.
            throw e as? IOException ?: IOException("空闲教室数据无法识别", e)
        }
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    suspend fun getBuildings(): List<Building> = get("buildings") { json ->
        json.getJSONArray("buildings").objects().map { Building(it.getString("id"), it.getString("name")) }
    }

    /**
     * The id is URL-encoded so that any character in it stays inside the query value.
     */
    suspend fun getRooms(building: Building): List<Room> = get("rooms?building=" + URLEncoder.encode(building.id, "UTF-8")) { json ->
        json.getJSONArray("rooms").objects().map {
            // Room gets the first twelve hasLecture entries; a shorter array makes getBoolean
            // throw, which get reports as IOException.
            val lectures = it.getJSONArray("hasLecture")
            Room(building, it.getString("name"), DateTime.parse(it.getString("updatedAt")),
                it.getInt("people"), it.getInt("remaining"), it.getInt("total"),
                Array(12) { i -> lectures.getBoolean(i) })
        }
    }
}
