/*
 * Shows rooms under section headers, using the generic section adapter with String keys and Room
 * items. The base class decides where headers fall and reports each one through sectionAt. This
 * class only creates and binds views: MySectionItemView for headers and ClassroomItemView for
 * rooms.
 */
package com.lorrito.xiaoyadroid.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.lorrito.xiaoyadroid.adapters.base.SectionRecyclerViewAdapter
import com.lorrito.xiaoyadroid.assistants.classroom.models.Room
import com.lorrito.xiaoyadroid.views.ClassroomItemView
import com.lorrito.xiaoyadroid.views.MySectionItemView

/**
 * The lambda gives the base class each room's classification as its section key.
 */
class ClassroomRecyclerViewAdapter(context: Context) : SectionRecyclerViewAdapter<String, Room>(context, { model ->
    model.classification
}) {

    override fun onBindSectionItemView(sectionView: View, sectionPosition: Int) {
        // When sectionAt returns null, the recycled header view is left with whatever it last
        // showed.
        sectionAt(sectionPosition)?.let {
            MySectionItemView.bind(sectionView, it)
        }
    }

    override fun onCreateSectionItemView(parent: ViewGroup, viewType: Int): View =
        MySectionItemView.create(context, parent)

    // Here position indexes the base class's items list directly.
    override fun onBindItemView(view: View, position: Int) =
        ClassroomItemView.bind(view, items[position])

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View =
        ClassroomItemView.create(context, parent)
}
