/*
 * Reports whether the remote notice version has risen since the last check, and parses the notice
 * list; both values are read through MetaDataStore. The last version seen is kept in this store's
 * own SharedPreferences file.
 */
package com.lorrito.xiaoyadroid.stores

import android.content.Context
import com.lorrito.xiaoyadroid.helpers.FlavorEnv
import com.lorrito.xiaoyadroid.models.Notice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NoticeStore {
    private const val NOTICE_SETTINGS = "notice.settings.v2"
    private const val LAST_VERSION_CODE = "notice.lastVer"

    private const val NOTICE_VERSION_CODE = "LatestNotice"
    private const val NOTICE_CONTENT = "Notice"

    fun hasNewBlocking(context: Context): Boolean {
        // Internal builds always report a new notice and leave the stored version unchanged.
        if (FlavorEnv.isInternal()) return true

        val settings = context.getSharedPreferences(NOTICE_SETTINGS, Context.MODE_PRIVATE)
        val lastVer = settings.getLong(LAST_VERSION_CODE, 0)

        val newVer = MetaDataStore.getBlocking(context, NOTICE_VERSION_CODE, "0").toLong()
        // The new version is saved before the comparison, so a repeated call returns false until
        // the remote value increases again.
        settings.edit().putLong(LAST_VERSION_CODE, newVer).apply()

        return newVer > lastVer
    }

    suspend fun hasNew(context: Context): Boolean = withContext(Dispatchers.IO) {
        hasNewBlocking(context)
    }

    /**
     * Entries are split on '>' and fields on '@', so "a@b@c>" becomes Notice("b", "c", "a").
     */
    fun getBlocking(context: Context): List<Notice> {
        return MetaDataStore.getBlocking(context, NOTICE_CONTENT, "")
            .split('>')
            .filter { it.isNotEmpty() }
            .map {
                val parts = it.split('@')
                Notice(parts[1], parts[2], parts[0])
            }
    }

    suspend fun get(context: Context): List<Notice> = withContext(Dispatchers.IO) {
        getBlocking(context)
    }
}
