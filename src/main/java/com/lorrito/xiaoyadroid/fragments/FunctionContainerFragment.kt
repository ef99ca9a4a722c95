/*
 * Hosts FunctionFragment inside its own layout and adds a menu action for choosing a skin. When
 * the view is created, the function_container area is filled with a new FunctionFragment. The menu
 * action opens a StringListDialogFragment listing SkinNameHelper.skinNames, with the stored skin
 * preselected; picking one stores it, records a statistic and relaunches the host activity.
 */
package com.lorrito.xiaoyadroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.helpers.SkinNameHelper
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import com.lorrito.xiaoyadroid.stores.StatisticsStore

class FunctionContainerFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call the fragment's onCreateOptionsMenu is not invoked, so the skin menu
        // would not appear.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_function_container, container, false)

        // The activity's fragment manager is used, and committing with state loss avoids an
        // exception if the activity has already saved its state.
        activity!!.supportFragmentManager.beginTransaction()
            .replace(
                R.id.function_container, FunctionFragment()
            )
            .commitAllowingStateLoss()

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.select_skin_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.select_skin -> {
                val dialog = StringListDialogFragment.newInstance(SkinNameHelper.skinNames,
                    object : StringListDialogFragment.OnSelectedListener {
                        override fun onSelected(position: Int) {
                            val skinName = SkinNameHelper.skinNames[position]
                            // 更改皮肤
                            PreferenceStore.setSkinSettings(activity, skinName)

                            // 埋点
                            context?.let {
                                StatisticsStore.Skin.changeSkin(it, skinName)
                            }

                            // 重新启动
                            val intent = activity?.intent
                            // Finishing and then starting the same intent replaces the current
                            // activity instance with a fresh one.
                            activity?.finish()
                            activity?.startActivity(intent)
                        }
                    })
                // indexOf gives -1 for a stored name that is not in the list, and no stored skin
                // gives null, which falls back to 0; for example, a stored name at index 2
                // preselects the third row, while -1 highlights no row.
                val index = PreferenceStore.getSkinSettings(activity)?.let {
                    SkinNameHelper.skinNames.indexOf(it)
                }
                dialog.setSelectedItem(index ?: 0)
                fragmentManager?.let {
                    dialog.show(it, "select_skin")
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

}
