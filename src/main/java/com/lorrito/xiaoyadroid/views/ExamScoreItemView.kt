/*
 * Inflates a list row for one exam score and fills it from the model. bind expects a view produced
 * by create, because it finds each field by id.
 */
package com.lorrito.xiaoyadroid.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.assistants.education.models.ExamScore

object ExamScoreItemView {
    fun create(context: Context, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.list_exam_score, parent, false)
    }

    @SuppressLint("SetTextI18n")
    fun bind(view: View, model: ExamScore) {
        view.findViewById<TextView>(R.id.score).text = model.score
        // The course line shows complexName as it stands, not a separate course name field.
        view.findViewById<TextView>(R.id.courseName).text = model.complexName
        view.findViewById<TextView>(R.id.credit).text = model.courseCredit
        view.findViewById<TextView>(R.id.score1).text = model.score1
        view.findViewById<TextView>(R.id.score2).text = model.score2
    }

}
