/*
 * A ViewPager whose touch paging stays off until pagingEnabled is set true. Returning false from
 * the touch hooks leaves the events to child views. The constructor requires attributes, so it is
 * inflated from XML.
 */
package com.lorrito.xiaoyadroid.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class MyViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    var pagingEnabled = false

    override fun performClick(): Boolean {
        return if (pagingEnabled) super.performClick() else false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (pagingEnabled) super.onTouchEvent(ev) else false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (pagingEnabled) super.onInterceptTouchEvent(ev) else false
    }
}
