/*
 * Shows a bottom sheet with a list of strings, highlights one row as selected and reports the
 * tapped row's position to a listener before closing. The items travel in the fragment arguments,
 * while the listener and the selected position live in plain properties. The selection is kept
 * both on the fragment and on the RecyclerView adapter. Because setSelectedItem may run before the
 * adapter exists, onViewCreated copies the fragment's value into the new adapter.
 */
package com.lorrito.xiaoyadroid.fragments

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.databinding.FragmentStringListDialogBinding

class StringListDialogFragment : BottomSheetDialogFragment() {
    private var _binding: FragmentStringListDialogBinding? = null
    private val binding get() = _binding!!

    /**
     * This is not saved in the arguments, so a dialog recreated by the system has no listener, and
     * taps on its rows do nothing.
     */
    var onSelectedListener: OnSelectedListener? = null

    internal var adapter: StringAdapter? = null
    internal var selectedPosition = 0

    fun setSelectedItem(position: Int, triggerOnSelected: Boolean = false) {
        this.selectedPosition = position
        adapter?.selectedPosition = position
        // The listener is called only when requested and only for a non-negative position, so a -1
        // selection just clears the highlight.
        if (triggerOnSelected && position >= 0) {
            onSelectedListener?.onSelected(position)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStringListDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.list.layoutManager = LinearLayoutManager(context)
        val args = arguments!!.getStringArrayList(ARG_ITEMS)!!

        adapter = StringAdapter(args)
        adapter?.selectedPosition = selectedPosition
        binding.list.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    inner class StringAdapter(
        private val mItems: ArrayList<String>
    ) : RecyclerView.Adapter<ViewHolder>() {

        var selectedPosition = 0
            set(value) {
                val old = field
                field = value
                notifyItemChanged(old)
                if (value >= 0)
                    notifyItemChanged(value)
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return ViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (position == selectedPosition) {
                // The selected row gets a fixed light grey, and the other rows get the theme's
                // selectableItemBackground, resolved to a resource id.
                holder.text.setBackgroundColor(Color.rgb(220, 220, 220))
            } else {
                val value = TypedValue()
                context!!.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
                holder.text.setBackgroundResource(value.resourceId)
            }
            holder.text.text = mItems[position]
        }

        override fun getItemCount(): Int = mItems.size

    }

    inner class ViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_string_list_dialog_item, parent, false)) {
        val text: TextView = itemView.findViewById(R.id.text)

        init {
            text.setOnClickListener {
                onSelectedListener?.let {
                    // Both copies of the selection are updated before the listener is called, and
                    // then the sheet is dismissed.
                    adapter?.selectedPosition = adapterPosition
                    selectedPosition = adapterPosition
                    it.onSelected(adapterPosition)
                    dismiss()
                }
            }
        }
    }

    interface OnSelectedListener {
        fun onSelected(position: Int)
    }

    companion object {

        const val ARG_ITEMS = "items"

        /**
         * The list is copied into an ArrayList because the Bundle stores string lists only as
         * ArrayList.
         */
        fun newInstance(items: List<String>, listener: OnSelectedListener): StringListDialogFragment {
            return StringListDialogFragment().apply {
                onSelectedListener = listener
                arguments = Bundle().apply {
                    putStringArrayList(ARG_ITEMS, ArrayList(items))
                }
            }
        }
    }
}
