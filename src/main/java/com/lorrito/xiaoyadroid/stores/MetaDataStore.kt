/*
 * Serves single string values from the android object of a remote JSON config. Each value is
 * cached in private SharedPreferences, with a millisecond timestamp stored under the key plus
 * _UpdatedAt. getBlocking does the network read on the calling thread, while get runs the same
 * work on the IO dispatcher.
 */
package com.lorrito.xiaoyadroid.stores

import android.content.Context
import com.lorrito.xiaoyadroid.helpers.FlavorEnv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.util.Date

object MetaDataStore {
    private const val META_DATA_SETTINGS = "metaData.settings.v2"

    private const val CONFIG_URL = "https://203.0.113.1/BNU-Crow-Config/BNU.json"

    const val UpdateInfo = "UpdateInfo"
    const val LatestVersionCode = "LatestVersionCode"
    const val SkipUpdateTimes = "SkipUpdateTimes"

    fun getBlocking(context: Context, key: String, defaultVal: String): String {
        val settings = context.getSharedPreferences(META_DATA_SETTINGS, Context.MODE_PRIVATE)
        var cacheTime = settings.getLong(key + "_UpdatedAt", -1L)
        val cache = settings.getString(key, null)

        // A cache timestamp in the future is treated as missing
        if (cacheTime > Date().time) {
            cacheTime = -1L
        }

        return try {
            // Refetch when nothing is cached, on internal builds, or when the cache is older than an hour
            if (cacheTime == -1L || cache == null || FlavorEnv.isInternal() || Date().time - cacheTime > 60 * 60 * 1000) {
                // Example: a value cached at 1,000,000 ms and read at 4,600,001 ms is more than
                // 3,600,000 ms old, so the config is downloaded again.
                val content = URL(CONFIG_URL).readText()
                val androidConfig = JSONObject(content)
                    .getJSONObject("android")
                // A key missing from the remote config leaves the cache and timestamp untouched,
                // so the next call downloads again.
                if (androidConfig.has(key)) {
                    androidConfig.getString(key).also {
                        settings.edit().putLong(key + "_UpdatedAt", Date().time)
                            .putString(key, it).apply()
                    }
                } else cache ?: defaultVal
            } else cache
        } catch (e: Exception) {
            // Failures reach the caller after logging, even when a cached value exists.
            e.printStackTrace()
            throw e
        }
    }

    suspend fun get(ctx: Context, key: String, defaultVal: String): String = withContext(Dispatchers.IO) {
        getBlocking(ctx, key, defaultVal)
    }
}
