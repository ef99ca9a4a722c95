/*
 * Loads a raw resource by file name as text and caches the result in a shared map. The id is
 * looked up at runtime with getIdentifier, so repeat calls for the same name skip the lookup and
 * the read.
 */
package com.lorrito.xiaoyadroid.stores

import android.content.Context
import java.io.InputStreamReader
import kotlin.io.readText

object RawResLoader {
    val cache = hashMapOf<String,String>()

    fun load(ctx: Context, fileName: String): String {
        if (cache.containsKey(fileName))
            return cache[fileName] ?: ""

        val istream = ctx.resources.openRawResource(ctx.resources.getIdentifier(fileName, "raw", ctx.packageName))
        val reader = InputStreamReader(istream)
        val text = reader.readText()
        reader.close()
        istream.close()
        cache[fileName] = text
        return text
    }
}
