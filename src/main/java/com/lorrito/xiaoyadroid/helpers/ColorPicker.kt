/*
 * Gives each id a stable display color from a fixed palette of twelve and remembers the choice in
 * idColorMap. reset clears those choices and restarts the cycle from the first color.
 */
package com.lorrito.xiaoyadroid.helpers

import android.graphics.Color

object ColorPicker {
    data class RGB(
        val r: Int,
        val g: Int,
        val b: Int
    )

    val colorSet = listOf(
        RGB(248, 124, 138),
        RGB(254, 186, 8),
        RGB(227, 119, 195),
        RGB(18, 202, 154),
        RGB(0, 179, 237),
        RGB(109, 159, 245),
        RGB(185, 137, 223),
        RGB(248, 137, 62),
        RGB(142, 90, 247),
        RGB(241, 92, 91),
        RGB(60, 164, 193),
        RGB(144, 197, 8)
    )

    var colorIndex = 0

    val idColorMap: HashMap<String, RGB> = HashMap()

    fun reset() {
        colorIndex = 0
        idColorMap.clear()
    }

    // Each id keeps the color it was first given; new ids cycle through the color set
    fun getColor(id: String, a: Int = 255): Int {
        var rgb = idColorMap[id]

        if (rgb == null) {
            // The modulo wraps the counter, so the 13th new id gets the first color again: 12 % 12
            // = 0.
            rgb = colorSet[colorIndex++ % colorSet.size]
            idColorMap[id] = rgb
        }

        // a is the alpha channel, from 0 to 255, and defaults to fully opaque.
        return Color.argb(a, rgb.r, rgb.g, rgb.b)
    }
}
