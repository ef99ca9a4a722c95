/*
 * Checks what MainActivity shows at start: a bottom navigation with the timetable and function
 * tabs, the timetable tab selected, and an action bar. Choosing the function tab changes the
 * title, and CampusMap ends up with locations. The second test saves a skin name and checks that a
 * newly built activity resolves colorAccent as DarkTheme does.
 */
package com.lorrito.xiaoyadroid

import android.util.TypedValue
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorrito.xiaoyadroid.helpers.CampusMap
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun startShowsTimetableTabWithToolbarAndNavigation() {
        val activity = startMain()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(listOf(R.id.menu_timetable, R.id.menu_function),
            (0 until navigation.menu.size()).map { navigation.menu.getItem(it).itemId })
        assertEquals(R.id.menu_timetable, navigation.selectedItemId)
        assertTrue(activity.supportActionBar != null)

        navigation.selectedItemId = R.id.menu_function
        waitFor("function tab title") { activity.title == "北师小鸦 2" }
        waitFor("campus map") { CampusMap.locations.isNotEmpty() }
    }

    @Test
    fun savedSkinIsApplied() {
        // Resolves colorAccent in the activity's current theme; `data` holds the colour value.
        fun accent(activity: android.app.Activity) =
            TypedValue().also { activity.theme.resolveAttribute(R.attr.colorAccent, it, true) }.data
        val first = startMain()
        // The skin is stored through the first activity; only the activity built after this is
        // expected to use it.
        PreferenceStore.setSkinSettings(first, "暗夜黑鸦")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Resolves colorAccent from DarkTheme over the new activity, the value the saved skin
        // should give.
        val dark = TypedValue().also {
            android.view.ContextThemeWrapper(activity, R.style.DarkTheme).theme.resolveAttribute(R.attr.colorAccent, it, true)
        }
        assertEquals(dark.data, accent(activity))
        // The first activity keeps its old accent, so the skin takes effect when an activity is
        // created.
        assertTrue(accent(first) != accent(activity))
    }
}
