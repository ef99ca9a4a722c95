/*
 * Lists exam arrangements under section headers through the generic section adapter with String
 * keys. The header text for each exam comes from remainingDaysFriendly, so exams that produce the
 * same text can share a header. MySectionItemView builds and fills the header rows, and
 * ExamArrangementItemView builds and fills the exam rows.
 */
package com.lorrito.xiaoyadroid.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.lorrito.xiaoyadroid.adapters.base.SectionRecyclerViewAdapter
import com.lorrito.xiaoyadroid.assistants.education.models.ExamArrangement
import com.lorrito.xiaoyadroid.views.ExamArrangementItemView
import com.lorrito.xiaoyadroid.views.MySectionItemView

class ExamArrangementRecyclerViewAdapter(context: Context) : SectionRecyclerViewAdapter<String, ExamArrangement>(context, { model ->
    model.remainingDaysFriendly
}) {

    // A null from sectionAt skips binding, so the view keeps its previous content.
    override fun onBindSectionItemView(sectionView: View, sectionPosition: Int) {
        sectionAt(sectionPosition)?.let {
            MySectionItemView.bind(sectionView, it)
        }
    }

    override fun onCreateSectionItemView(parent: ViewGroup, viewType: Int): View =
        MySectionItemView.create(context, parent)

    // The position is used as an index into the base items list.
    override fun onBindItemView(view: View, position: Int) =
        ExamArrangementItemView.bind(view, items[position])

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View =
        ExamArrangementItemView.create(context, parent)
}
