/*
 * Checks how FunctionRecyclerViewAdapter groups function rows under section headers. Five copies
 * of one FunctionData entry, with sections A, B, A, C, B, are set twice. The adapter must group
 * the items by the order in which each section first appears, count one header per section plus
 * the items, map item indexes to adapter positions, and report clicks with the item index rather
 * than the adapter position.
 */
package com.lorrito.xiaoyadroid

import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.TextView
import com.lorrito.xiaoyadroid.adapters.FunctionRecyclerViewAdapter
import com.lorrito.xiaoyadroid.data.FunctionData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SectionRecyclerViewAdapterTest : AppTest() {
    @Test
    fun sectionsKeepFirstOrderGatherTheirItemsAndClicksGiveTheItemIndex() {
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.CrowTheme)
        val adapter = FunctionRecyclerViewAdapter(ctx)
        val models = listOf("A" to "a1", "B" to "b1", "A" to "a2", "C" to "c1", "B" to "b2")
            .map { (s, t) -> FunctionData.functions[1].copy(section = s, title = t) }
        repeat(2) { adapter.setItems(models.toMutableList()) } // a second call replaces the first
        assertEquals(listOf("a1", "a2", "b1", "b2", "c1"), adapter.items.map { it.title })
        // sectionAt takes a section index; one past the last section gives null.
        assertEquals(listOf("A", "B", "C", null), (0..3).map { adapter.sectionAt(it) })
        // Three headers plus five items give eight rows.
        assertEquals(8, adapter.itemCount)
        // Each item sits after the headers before it: A, a1, a2, B, b1, b2, C, c1 puts a1 at 1, b1
        // at 4 and c1 at 7.
        assertEquals(listOf(1, 2, 4, 5, 7), (0..4).map { adapter.absolutePosition(it) })

        val clicked = mutableListOf<Int>()
        adapter.setOnClick { _, i -> clicked += i }
        val parent = FrameLayout(ctx)
        // Binds each position into a fresh holder of its view type and clicks it; header rows have
        // a sectionTitle view, item rows a title view.
        val texts = (0 until 8).map { p ->
            val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(p))
            adapter.onBindViewHolder(holder, p)
            holder.itemView.performClick()
            (holder.itemView.findViewById<TextView>(R.id.sectionTitle) ?: holder.itemView.findViewById(R.id.title)).text
        }
        assertEquals(listOf("A", "a1", "a2", "B", "b1", "b2", "C", "c1"), texts.map { it.toString() })
        // Only the five item rows report a click, each with its index in `items`; clicks on the
        // three headers add nothing.
        assertEquals(listOf(0, 1, 2, 3, 4), clicked)
    }
}
