package com.lorrito.xiaoyadroid.adapters.base

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows items under section headers keyed by sectionOf. Sections keep the order in which they first
 * appear and items keep their order inside a section, so items[i] is the i-th item shown.
 */
abstract class SectionRecyclerViewAdapter<S, T>(val context: Context, private val sectionOf: (T) -> S) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items = mutableListOf<T>()
    private val sections = mutableListOf<S>()
    // One entry per row: the item's index, or -1 - the section's index for a header.
    private val rows = mutableListOf<Int>()
    private var onClick: ((View, Int) -> Unit)? = null

    fun setItems(items: MutableList<T>) {
        this.items.clear()
        sections.clear()
        rows.clear()
        items.groupBy(sectionOf).forEach { (section, list) ->
            rows.add(-1 - sections.size)
            sections.add(section)
            list.forEach {
                rows.add(this.items.size)
                this.items.add(it)
            }
        }
    }

    fun sectionAt(sectionPosition: Int): S? = sections.getOrNull(sectionPosition)

    fun absolutePosition(itemIndex: Int) = rows.indexOf(itemIndex)

    /**
     * The listener gets the tapped row's view and the item's index in items.
     */
    fun setOnClick(listener: (View, Int) -> Unit) {
        onClick = listener
    }

    abstract fun onCreateSectionItemView(parent: ViewGroup, viewType: Int): View

    abstract fun onBindSectionItemView(sectionView: View, sectionPosition: Int)

    abstract fun onCreateItemView(parent: ViewGroup, viewType: Int): View

    abstract fun onBindItemView(view: View, position: Int)

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = if (rows[position] < 0) SECTION else ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == SECTION) onCreateSectionItemView(parent, viewType) else onCreateItemView(parent, viewType)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (row < 0) {
            onBindSectionItemView(holder.itemView, -1 - row)
        } else {
            onBindItemView(holder.itemView, row)
            holder.itemView.setOnClickListener { onClick?.invoke(it, row) }
        }
    }

    companion object {
        private const val SECTION = 0
        private const val ITEM = 1
    }
}
