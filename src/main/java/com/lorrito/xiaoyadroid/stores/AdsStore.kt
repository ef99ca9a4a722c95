/*
 * Downloads a remote JSON alert on the IO dispatcher and builds an Ads value from it. It returns
 * null instead of throwing on any failure. The action titles and the actions are copied into
 * string lists, then combined with the title, message, repeat interval and validity flag.
 */
package com.lorrito.xiaoyadroid.stores

import com.lorrito.xiaoyadroid.models.Ads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup

object AdsStore {
    val adsJsonUrl = "https://203.0.113.1/BNU-Crow/alert.json"

    suspend fun readAdsJson(): Ads? = withContext(Dispatchers.IO) {
        try {
            val res = Jsoup.connect(adsJsonUrl)
                .method(Connection.Method.GET)
                .ignoreContentType(true)
                .execute()

            val jo = JSONObject(res.body())

            val jaTitle = jo.getJSONArray("actionTitle")
            val jaAction = jo.getJSONArray("action")

            val titles = mutableListOf<String>()
            val actions = mutableListOf<String>()

            (0 until jaTitle.length()).forEach {
                // Null array entries are dropped, so the titles and actions lists can differ in
                // length or position from the JSON arrays.
                if (!jaTitle.isNull(it))
                    titles.add(jaTitle.getString(it))
            }
            (0 until jaAction.length()).forEach {
                if (!jaAction.isNull(it))
                    actions.add(jaAction.getString(it))
            }

            val title = jo.getString("title")
            val message = jo.getString("message")
            val repeatInterval = jo.getInt("repeatTimeInterval")
            val isValid = jo.getBoolean("isValid")

            Ads(title, message, titles, actions, repeatInterval, isValid)
        } catch (e: Exception) {
            // Network errors, missing keys and wrong types all end here as null.
            null
        }
    }
}
