/*
 * Lists exam scores under headers taken from each score's classification, using the generic
 * section adapter with String keys. Header rows are created and bound by MySectionItemView. Score
 * rows are created and bound by ExamScoreItemView, reading from the base class's items list.
 */
package com.lorrito.xiaoyadroid.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.lorrito.xiaoyadroid.adapters.base.SectionRecyclerViewAdapter
import com.lorrito.xiaoyadroid.assistants.education.models.ExamScore
import com.lorrito.xiaoyadroid.views.ExamScoreItemView
import com.lorrito.xiaoyadroid.views.MySectionItemView

class ExamScoreRecyclerViewAdapter(context: Context) : SectionRecyclerViewAdapter<String, ExamScore>(context, { model ->
    model.classification
}) {

    // Binding is skipped when sectionAt yields null for the position.
    override fun onBindSectionItemView(sectionView: View, sectionPosition: Int) {
        sectionAt(sectionPosition)?.let {
            MySectionItemView.bind(sectionView, it)
        }
    }

    override fun onCreateSectionItemView(parent: ViewGroup, viewType: Int): View =
        MySectionItemView.create(context, parent)

    // The position indexes the base items list.
    override fun onBindItemView(view: View, position: Int) =
        ExamScoreItemView.bind(view, items[position])

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View =
        ExamScoreItemView.create(context, parent)
}
