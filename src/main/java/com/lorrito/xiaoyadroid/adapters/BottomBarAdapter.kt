/*
 * Backs a fragment pager with a list filled by addFragment, so page order is insertion order and
 * getCount reports the list size.
 */
package com.lorrito.xiaoyadroid.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lorrito.xiaoyadroid.adapters.base.SmartFragmentStatePagerAdapter

class BottomBarAdapter(fm: FragmentManager) : SmartFragmentStatePagerAdapter(fm) {
    private val fragments = ArrayList<Fragment>()

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    /**
     * A position outside the added fragments throws from the list lookup.
     */
    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size
}
