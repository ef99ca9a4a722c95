/*
 * Shows function entries under headers keyed by each model's section string. When it is built, it
 * reads two colors from the context theme. Each time a row is bound, it uses the model to set
 * description visibility, title color and arrow visibility. It then passes the row to
 * FunctionItemView for the rest of the binding.
 */
package com.lorrito.xiaoyadroid.adapters

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.adapters.base.SectionRecyclerViewAdapter
import com.lorrito.xiaoyadroid.models.FunctionModel
import com.lorrito.xiaoyadroid.views.FunctionItemView
import com.lorrito.xiaoyadroid.views.MySectionItemView

class FunctionRecyclerViewAdapter(context: Context) : SectionRecyclerViewAdapter<String, FunctionModel>(context, { model ->
    model.section
}) {

    // Black only until init replaces it with the theme's colorAccent.
    @ColorInt
    var accentColor: Int = Color.BLACK

    @ColorInt
    var normalColor: Int = Color.BLACK

    // A single TypedValue serves both lookups, so each color must be copied out before the next
    // resolveAttribute overwrites it.
    init {
        val theme = context.theme
        val typedValue = TypedValue()

        // resolveRefs is true, so a reference is followed until it reaches the final color data.
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
        accentColor = typedValue.data

        theme.resolveAttribute(R.attr.colorFunctionTitle, typedValue, true)
        normalColor = typedValue.data
    }

    override fun onBindSectionItemView(sectionView: View, sectionPosition: Int) {
        sectionAt(sectionPosition)?.let {
            MySectionItemView.bind(sectionView, it)
        }
    }

    override fun onCreateSectionItemView(parent: ViewGroup, viewType: Int): View =
        MySectionItemView.create(context, parent)

    override fun onBindItemView(view: View, position: Int) {
        val descriptionView = view.findViewById<TextView>(R.id.description)
        val titleView = view.findViewById<TextView>(R.id.title)
        val rightArrow = view.findViewById<AppCompatImageView>(R.id.right_arrow)

        // Trimming first means a whitespace-only description such as "  " also hides the view.
        if (items[position].description.trim() == "") {
            descriptionView.visibility = View.GONE
        } else {
            descriptionView.visibility = View.VISIBLE
        }

        // Both branches set a color, so a recycled row never keeps the title color of its earlier
        // item.
        if (items[position].accentColor) {
            titleView.setTextColor(accentColor)
        } else {
            titleView.setTextColor(normalColor)
        }

        rightArrow.visibility = if (items[position].showArrow) View.VISIBLE else View.GONE

        // This runs after the visibility and color changes, so any view state FunctionItemView
        // sets itself takes precedence.
        FunctionItemView.bind(view, items[position])
    }

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View =
        FunctionItemView.create(context, parent)
}
