/*
 * Builds and fills one row of a classroom list: create inflates the row layout, and bind writes
 * the room's name and colours twelve period cells from its hasLecture flags. Cell colours come
 * from theme attributes, chosen by whether each period lies before the shared
 * Room.currentClassIndex.
 */
package com.lorrito.xiaoyadroid.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.assistants.classroom.models.Room

object ClassroomItemView {
    /**
     * Inflates with attachToRoot false, so the parent only supplies layout params and the caller
     * adds the returned view itself.
     */
    fun create(context: Context, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.list_classroom, parent, false)
    }

    @SuppressLint("SetTextI18n")
    fun bind(view: View, model: Room) {
        view.findViewById<TextView>(R.id.name).text = model.name

        val valueTheme = view.context.theme
        // One TypedValue is reused for all eight lookups, so each value.data must be read before
        // the next resolveAttribute call overwrites it.
        val value = TypedValue()

        // Passing true follows attribute references, so data holds the resolved value rather than
        // a reference to it.
        valueTheme.resolveAttribute(R.attr.textColorRoomAvailable, value, true)
        var textColorAvailable: Int = value.data
        valueTheme.resolveAttribute(R.attr.textColorRoomInUse, value, true)
        var textColorInUse: Int = value.data
        valueTheme.resolveAttribute(R.attr.textColorRoomAvailableBefore, value, true)
        var textColorAvailableBefore: Int = value.data
        valueTheme.resolveAttribute(R.attr.textColorRoomInUseBefore, value, true)
        var textColorInUseBefore: Int = value.data

        valueTheme.resolveAttribute(R.attr.colorRoomAvailable, value, true)
        var colorAvailable: Int = value.data
        valueTheme.resolveAttribute(R.attr.colorRoomInUse, value, true)
        var colorInUse: Int = value.data
        valueTheme.resolveAttribute(R.attr.colorRoomAvailableBefore, value, true)
        var colorAvailableBefore: Int = value.data
        valueTheme.resolveAttribute(R.attr.colorRoomInUseBefore, value, true)
        var colorInUseBefore: Int = value.data

        val list: List<TextView> = arrayListOf(
                view.findViewById(R.id.class1),
                view.findViewById(R.id.class2),
                view.findViewById(R.id.class3),
                view.findViewById(R.id.class4),
                view.findViewById(R.id.class5),
                view.findViewById(R.id.class6),
                view.findViewById(R.id.class7),
                view.findViewById(R.id.class8),
                view.findViewById(R.id.class9),
                view.findViewById(R.id.class10),
                view.findViewById(R.id.class11),
                view.findViewById(R.id.class12)
        )

        // Expects hasLecture to hold at least twelve entries; fewer would throw. Slots before
        // currentClassIndex get the Before colours: with an index of 3, cells 0 to 2 use them and
        // cells 3 to 11 use the normal pair, while an index of 0 or below leaves every cell
        // normal.
        for (i in 0..11) {
            list[i].let {
                it.text = if (model.hasLecture[i]) "-" else "空"
                if (i < Room.currentClassIndex) {
                    it.setTextColor(if (model.hasLecture[i]) textColorInUseBefore else textColorAvailableBefore)
                    it.setBackgroundColor(if (model.hasLecture[i]) colorInUseBefore else colorAvailableBefore)
                } else {
                    it.setTextColor(if (model.hasLecture[i]) textColorInUse else textColorAvailable)
                    it.setBackgroundColor(if (model.hasLecture[i]) colorInUse else colorAvailable)
                }
            }
        }
    }

}
