/*
 * Inflates a list row for one exam arrangement and copies its course name, time, location and seat
 * into the row's four text views. bind expects a view produced by create, since it looks up each
 * field by id.
 */
package com.lorrito.xiaoyadroid.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.assistants.education.models.ExamArrangement

object ExamArrangementItemView {
    fun create(context: Context, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.list_exam_arrangement, parent, false)
    }

    @SuppressLint("SetTextI18n")
    fun bind(view: View, model: ExamArrangement) {
        view.findViewById<TextView>(R.id.title).text = model.courseName
        view.findViewById<TextView>(R.id.time).text = model.time
        view.findViewById<TextView>(R.id.location).text = model.location
        view.findViewById<TextView>(R.id.seat).text = model.seat
    }

}
