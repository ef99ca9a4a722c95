/*
 * Inflates a section header row and writes the given string into its title. Unlike the other row
 * views, bind takes plain text instead of a model.
 */
package com.lorrito.xiaoyadroid.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrito.xiaoyadroid.R

object MySectionItemView {
    fun create(context: Context, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.list_section, parent, false)
    }

    fun bind(view: View, section: String) {
        view.findViewById<TextView>(R.id.sectionTitle).text = section
    }

}
