/*
 * Tests the free-classroom screen, the period clock used by Room, and ClassroomClient against
 * StandInServer. clock() moves the JVM's default time zone so that "now" reads a chosen local
 * time, and restoreZone puts the original zone back after each test. lectures() copies the sample
 * data and adds one lecture today in 教二101, periods 3 and 4, which both the screen test and the
 * client test look for.
 */
package com.lorrito.xiaoyadroid

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorrito.xiaoyadroid.assistants.classroom.ClassroomClient
import com.lorrito.xiaoyadroid.assistants.classroom.models.Building
import com.lorrito.xiaoyadroid.assistants.classroom.models.Room
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.annotation.Config
import standin.StandInServer

@Config(qualifiers = "h1200dp") // room for the whole function list and rooms list
class ClassroomTest : AppTest() {
    /**
     * Kept so it can be restored, because clock() changes the default zone for the whole JVM.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Moves the default time zone so that the local clock now reads h:m (and 30 s). */
    fun clock(h: Int, m: Int) {
        // The offset d makes UTC seconds-of-day plus d equal the target, wrapped into -12 h..+12
        // h. Example: UTC is 02:00:00 (7200 s) and the target is 10:00:30 (36030 s): 28830 →
        // 158430 → 72030 → 28830 s, that is +08:00:30. The extra 30 s keeps the clock away from a
        // minute boundary during the test.
        val d = ((h * 3600 + m * 60 + 30 - System.currentTimeMillis() / 1000 % 86400) % 86400 + 86400 + 43200) % 86400 - 43200
        // SimpleTimeZone takes the offset in milliseconds and is named by the offset's id, such as
        // "+08:00:30".
        TimeZone.setDefault(SimpleTimeZone(d.toInt() * 1000, ZoneOffset.ofTotalSeconds(d.toInt()).id))
    }

    /** The sample data with one lecture today: 教二101 in periods 3 and 4. */
    fun lectures() = JSONObject(sample.toString()).put("lectures", JSONArray().put(JSONObject()
        .put("room", "教二101").put("weekday", LocalDate.now().dayOfWeek.value).put("first", 3).put("last", 4)))


    /**
     * Opens the building picker through the fragment's fab, then keeps retrying until the dialog
     * has a row with the name and taps it.
     */
    fun pickBuilding(a: MainActivity, name: String) {
        a.supportFragmentManager.findFragmentById(R.id.function_container)!!.requireView().findViewById<View>(R.id.fab).performClick()
        waitFor("building list") { tap(dialog()?.window?.decorView, name) }
    }

    @Test
    fun freeClassroomsFromTheFunctionList() {
        clock(10, 0)
        useData(lectures(), configDir(""))
        // The first start only sets the ever-logged-in flag; the second start is the activity
        // under test.
        PreferenceStore.setEverLoggedIn(startMain(), true)
        val a = startMain()
        a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_function
        waitFor("function list") { tap(a.window.decorView, "空闲教室") }
        waitFor("first building's rooms") { "教二201" in screen(a) }
        assertEquals("教二楼", a.title)
        // The 41 texts from "有课" cover 教二101, 教二104 and 教二201 with 12 period cells each. 教二101
        // shows "-" at its lecture periods 3 and 4 and "空" elsewhere.
        val s = screen(a).let { it.subList(it.indexOf("有课"), it.indexOf("有课") + 41) }
        val free = List(12) { "空" }
        assertEquals(listOf("有课", "教二101", "空", "空", "-", "-") + List(8) { "空" } +
            listOf("连续 10节 可自习", "教二104") + free + "教二201" + free, s)
        val row = find(a.window.decorView, "教二101")!!.parent as View
        // All three cells read "空", yet periods 1 and 2 share a text colour and period 5 has a
        // different one.
        val colours = listOf(R.id.class1, R.id.class2, R.id.class5).map { row.findViewById<TextView>(it).currentTextColor }
        assertEquals(colours[0], colours[1])
        assertNotEquals(colours[1], colours[2])

        pickBuilding(a, "教四楼")
        waitFor("another building's rooms") { "教四201" in screen(a) && a.title == "教四楼" }

        StandInServer.stop() // AppTest's @Before starts it again on a new port and points the proxy there
        pickBuilding(a, "电子楼")
        // With the server stopped, loading 电子楼 fails and an alert with an OK button appears.
        waitFor("network alert") { "OK" in dialogTexts() }
    }

    @Test
    fun currentPeriodAndFreePeriodsFollowTheClock() {
        fun at(h: Int, m: Int) = clock(h, m).let { Room.currentClassIndex }
        // The index stays 0 until 8:45, stays 4 from 11:40 through 13:05, and reaches 12, one past
        // the last of the 12 periods, at 21:30.
        assertEquals(listOf(0, 0, 1, 3, 4, 4, 5, 11, 12),
            listOf(at(0, 0), at(8, 44), at(8, 45), at(11, 39), at(11, 40), at(13, 5), at(14, 15), at(21, 29), at(21, 30)))
        // The room's 12-entry lecture array is true at exactly the listed indices.
        fun room(vararg lectures: Int) = Room(Building("b", "楼"), "101", null, 0, 0, 0, Array(12) { it in lectures })
        clock(10, 0)
        // These asserts agree with a current index of 2 at 10:00: lectures at 4 and 5 leave
        // indices 2 and 3 free, a lecture at 2 means one is on now, and lectures only at 0 and 1
        // leave 10 periods.
        assertEquals("连续 2节 可自习", room(0, 1, 4, 5).classification)
        assertEquals("有课", room(2).classification)
        assertEquals(10, room(0, 1).availableClassCount)
        clock(21, 30)
        assertEquals("一天的课业结束啦~ 随便找一间吧！", room().classification)
    }

    @Test
    fun clientReadsTheServiceAndTurnsBadAnswersIntoIOException() = runBlocking<Unit> {
        val data = lectures()
        // Removing the seats field from the third building's first room makes that building's
        // answer malformed.
        data.getJSONArray("buildings").getJSONObject(2).getJSONArray("rooms").getJSONObject(0).remove("seats")
        useData(data)
        assertEquals(listOf(Building("jiao2", "教二楼"), Building("jiao4", "教四楼"), Building("dianzi", "电子楼")), ClassroomClient.getBuildings())
        val r = ClassroomClient.getRooms(Building("jiao2", "教二楼"))[0]
        assertEquals(listOf("教二101", 35, 85, 120), listOf(r.name, r.numOfPeople, r.numOfRemainingSeat, r.numOfTotalSeat))
        // Periods 3 and 4 from lectures() become indices 2 and 3 of hasLecture.
        assertEquals(List(12) { it in 2..3 }, r.hasLecture.toList())
        // Returns the message of the IOException that getRooms throws.
        fun fails(b: Building) = assertThrows(IOException::class.java) { runBlocking { ClassroomClient.getRooms(b) } }.message
        assertEquals("没有这座教学楼", fails(Building("nope", "?")))
        fails(Building("dianzi", "电子楼")) // the service fails on the broken room
    }
}
