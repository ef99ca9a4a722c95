/*
 * Inflates and fills a list row describing one function entry, showing its title and its
 * description.
 */
package com.lorrito.xiaoyadroid.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.models.FunctionModel

object FunctionItemView {
    fun create(context: Context, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.list_function, parent, false)
    }

    @SuppressLint("SetTextI18n")
    fun bind(view: View, model: FunctionModel) {
        // Entries flagged debug get a " [debug]" suffix, so a model titled Scan shows as "Scan
        // [debug]".
        view.findViewById<TextView>(R.id.title).text =
                model.title + if (model.debug) " [debug]" else ""
        view.findViewById<TextView>(R.id.description).text = model.description
    }

}
