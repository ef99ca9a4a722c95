/*
 * Draws a week timetable directly on the canvas: weekday labels along the top, period numbers down
 * a left column, and a rounded, coloured block for each entry in items, with the name and then the
 * place wrapped inside it. There are seven equal columns and one row for each entry of
 * LectureTimeHelper.lectureTimes, so block positions come only from each Item's weekday and period
 * range. Assigning items does not trigger drawing by itself; the next onDraw picks them up.
 */
package com.lorrito.xiaoyadroid.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.lorrito.xiaoyadroid.helpers.ColorPicker
import com.lorrito.xiaoyadroid.helpers.LectureTimeHelper

/**
 * The week's grid: a weekday header row, a period column, and one block per item.
 */
class TimetableView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * weekday runs from 1 for Monday to 7 for Sunday, and firstPeriod..lastPeriod is an inclusive,
     * 1-based range of rows.
     */
    data class Item(val courseId: String, val name: String, val place: String,
                    val weekday: Int, val firstPeriod: Int, val lastPeriod: Int)

    var items: List<Item> = listOf()

    /**
     * Scales each dp size below into pixels.
     */
    private val dp = resources.displayMetrics.density
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11 * dp }
    private val block = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val left = 24 * dp
        val top = 24 * dp
        val periods = LectureTimeHelper.lectureTimes.size
        // A 24 dp margin on the left and on top holds the labels. Example: width 1080 px at
        // density 3 leaves (1080 - 72) / 7 = 144 px per column.
        val cw = (width - left) / 7
        val rh = (height - top) / periods
        val pad = 2 * dp
        text.color = Color.GRAY
        text.textAlign = Paint.Align.CENTER
        "一二三四五六日".forEachIndexed { i, c ->
            canvas.drawText("周$c", left + (i + 0.5f) * cw, top - 8 * dp, text)
        }
        // Each number sits in the middle of its row, shifted 4 dp down so the baseline lands near
        // the centre.
        for (p in 1..periods) canvas.drawText("$p", left / 2, top + (p - 0.5f) * rh + 4 * dp, text)
        text.color = Color.WHITE
        text.textAlign = Paint.Align.LEFT
        for (item in items) {
            // Example: weekday 3 with periods 3 to 4 spans x from left + 2·cw to left + 3·cw and y
            // from top + 2·rh to top + 4·rh, inset by pad on every side.
            val r = RectF(left + (item.weekday - 1) * cw + pad, top + (item.firstPeriod - 1) * rh + pad,
                left + item.weekday * cw - pad, top + item.lastPeriod * rh - pad)
            // The colour is chosen by course id, so every block of one course looks the same.
            block.color = ColorPicker.getColor(item.courseId)
            canvas.drawRoundRect(r, 4 * dp, 4 * dp, block)
            // Name, then place, wrapped to the block's width while they fit in its height
            var y = r.top + pad + text.textSize
            for (s in listOf(item.name, item.place)) {
                var rest = s
                // Lines stop once the next baseline would fall below the block, and any remaining
                // text is not drawn.
                while (rest.isNotEmpty() && y <= r.bottom) {
                    // breakText counts how many characters fit the inner width; forcing at least 1
                    // ensures the loop always moves on, even when no character fits.
                    val n = text.breakText(rest, true, r.width() - 2 * pad, null).coerceAtLeast(1)
                    canvas.drawText(rest, 0, n, r.left + pad, y, text)
                    rest = rest.substring(n)
                    y += text.textSize
                }
            }
        }
    }
}
