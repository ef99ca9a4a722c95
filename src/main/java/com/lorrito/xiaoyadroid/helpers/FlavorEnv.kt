/*
 * Reports build-time flags: whether the flavor is "internal" and whether this is a debug build.
 */
package com.lorrito.xiaoyadroid.helpers

import com.lorrito.xiaoyadroid.BuildConfig

object FlavorEnv {
    fun isInternal(): Boolean = (BuildConfig.FLAVOR == "internal")

    fun isDebug(): Boolean = BuildConfig.DEBUG
}
