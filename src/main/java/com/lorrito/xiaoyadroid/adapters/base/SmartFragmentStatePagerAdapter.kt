/*
 * Records each fragment the pager creates under its position and removes it when the pager
 * destroys that position. getRegisteredFragment therefore returns the live fragment, or null for a
 * position that has not been created yet or has been torn down.
 */
package com.lorrito.xiaoyadroid.adapters.base

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Keeps the fragments that the pager has instantiated, by position, until they are destroyed.
 */
abstract class SmartFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * Keyed by int position, so instantiating a position again replaces the fragment stored for
     * it.
     */
    private val registeredFragments = SparseArray<Fragment>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        (super.instantiateItem(container, position) as Fragment).also { registeredFragments.put(position, it) }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    fun getRegisteredFragment(position: Int): Fragment? = registeredFragments.get(position)
}
