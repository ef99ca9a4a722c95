/*
 * Maps the display names of the app's skins to their theme style resources and back, with the
 * first entry serving as the default.
 */
package com.lorrito.xiaoyadroid.helpers

import com.lorrito.xiaoyadroid.R

object SkinNameHelper {

    /**
     * Order matters: index 0 is the default, and skinNames keeps this order.
     */
    val skinNameIdPairs = listOf(
            Pair("北师小鸦", R.style.CrowTheme),
            Pair("暗夜黑鸦", R.style.DarkTheme),
            Pair("忧郁蓝鸦", R.style.BlueTheme),
            Pair("少女粉鸦", R.style.GirlTheme),
            Pair("暮光橙鸦", R.style.OrangeTheme),
            Pair("原谅绿鸦", R.style.GreenTheme),
            Pair("柠檬黄鸦", R.style.LimeTheme),
            Pair("玫瑰红鸦", R.style.RedTheme),
            Pair("潮流紫鸦", R.style.PurpleTheme)
    )

    val skinNames = skinNameIdPairs.map { it.first }

    val defaultSkinName = skinNameIdPairs[0].first

    val defaultSkinId = skinNameIdPairs[0].second

    val skinNameToId = skinNameIdPairs.toMap()

    /**
     * In this reverse lookup, toMap keeps only the last pair for a repeated id.
     */
    val skinIdToName = skinNameIdPairs.map { Pair(it.second, it.first) }.toMap()
}
