package com.lorrito.xiaoyadroid

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorrito.xiaoyadroid.assistants.education.Assistant
import com.lorrito.xiaoyadroid.assistants.education.models.TableCourse
import com.lorrito.xiaoyadroid.fragments.TimetableFragment
import com.lorrito.xiaoyadroid.helpers.TimetableHelper
import com.lorrito.xiaoyadroid.models.WeekAtTime
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import com.lorrito.xiaoyadroid.views.TimetableView.Item
import java.io.File
import java.time.DayOfWeek.MONDAY
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInServer

/** Clicks the shown text (its nearest clickable parent); false when it is not there. */
/** A config folder whose BNU.json names the current semester and its start date. */
fun semesterConfig(start: LocalDate) = configDir("").apply {
    // Replaces configDir's BNU.json with top-level semester name and start date fields and an
    // empty "android" object.
    File(this, "BNU.json").writeText("""{"current_semester_name":"2026-2027学年秋季学期","current_semester_start_date_str":"$start","android":{}}""")
}

class TimetableTest : AppTest() {
    val today: LocalDate = LocalDate.now()
    /**
     * DayOfWeek values run from 1 for Monday to 7 for Sunday; `next` wraps, so after Sunday it is
     * 1.
     */
    val day = today.dayOfWeek.value
    val next = today.plusDays(1).dayOfWeek.value
    /**
     * Maps 1..7 to the weekday character used after 星期, with 7 giving 日.
     */
    fun wd(d: Int) = "一二三四五六日"[d - 1]
    /**
     * locationTime holds ";"-separated meetings, each with a week range, a weekday, a period range
     * and a room.
     */
    fun course(name: String, lt: String) = JSONObject().put("code", "c").put("name", name).put("credit", "3")
        .put("teacher", "[1]王老师").put("locationTime", lt).put("isFreeToListen", false)

    // Week 3 today; 操作系统 meets today and tomorrow, 网络 today's weekday from week 4 on
    val os = listOf(Item("11", "操作系统", "教二104", day, 1, 2), Item("11", "操作系统", "教二105", next, 3, 4))
    /**
     * Its weeks start at 4, so it is absent from week 3's grid.
     */
    val net = Item("12", "网络", "教四201", day, 5, 6)

    /**
     * Picks the timetable fragment from the attached fragments; first() throws if there is none.
     */
    fun timetable(a: MainActivity) = a.supportFragmentManager.fragments.filterIsInstance<TimetableFragment>().first()

    fun startWithSemester(): ActivityController<MainActivity> {
        val data = JSONObject(sample.toString())
        data.getJSONArray("students").getJSONObject(0).getJSONArray("semesters").getJSONObject(0).put("courses", JSONArray()
            .put(course("[11]操作系统", "1-16周 星期${wd(day)}[1-2节] 教二104;1-16周 星期${wd(next)}[3-4节] 教二105"))
            .put(course("[12]网络", "4-16周 星期${wd(day)}[5-6节] 教四201")))
        // A semester that started two weeks ago puts today in week 3.
        useData(data, semesterConfig(today.minusWeeks(2)))
        saveLogin()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun chooseSemester(): MainActivity {
        val a = startWithSemester().get()
        waitFor("login") { app(a).assistant.loginState == Assistant.LoginState.LOGIN }
        pick(a)
        return a
    }

    fun pick(a: MainActivity) {
        shadowOf(a).clickMenuItem(R.id.select_semester)
        waitFor("semester dialog") { tap(dialog()?.window?.decorView, "2026-2027学年秋季学期") }
        waitFor("export dialog") { "要把课程导出到日历吗？" in dialogTexts() }
    }

    @Test
    fun semesterFillsTheWeekGridAndComesBackOffline() {
        val a = chooseSemester()
        val f = timetable(a)
        // Week 3 shows only the two 操作系统 meetings.
        waitFor("week 3") { f.binding.timetable.items == os }
        val nav = a.findViewById<BottomNavigationView>(R.id.navigation)
        nav.selectedItemId = R.id.menu_function // the title shows the week once the tab is chosen
        nav.selectedItemId = R.id.menu_timetable
        assertEquals("第3周", a.title)
        f.binding.fab.performClick()
        waitFor("week list") { "第3周 (当前)" in dialogTexts() }
        // The week list starts at 第1周, with the current week marked (当前).
        assertEquals(listOf("第1周", "第2周", "第3周 (当前)", "第4周"), dialogTexts().take(4))
        tap(dialog()!!.window!!.decorView, "第4周")
        waitFor("week 4") { f.binding.timetable.items == os + net }
        assertEquals("第4周", a.title)

        StandInServer.stop()
        val b = startMain()
        idle(1500)
        // With the server stopped, a new activity shows the stored week 3 table and current week.
        assertEquals(os, timetable(b).binding.timetable.items)
        assertEquals(3, PreferenceStore.getTimeTableCurrentWeek(b)!!.week)
    }

    @Test
    fun leavingWhileTheTableIsFetchedIsNoCrash() { // AppTest.settle fails the test on a crash
        val c = startWithSemester()
        val a = c.get()
        waitFor("login") { app(a).assistant.loginState == Assistant.LoginState.LOGIN }
        shadowOf(a).clickMenuItem(R.id.select_semester)
        waitFor("semester dialog") { tap(dialog()?.window?.decorView, "2026-2027学年秋季学期") }
        // Waits until the fetch is visibly running, then tears the activity down while it is in
        // flight.
        waitFor("fetching") { timetable(a).binding.timetableProgressBar.visibility == View.VISIBLE }
        c.pause().stop().destroy()
        idle(1500)
    }

    /**
     * Reads title, location, start, end and calendar id of every calendar event, ordered by start
     * time.
     */
    fun events(a: MainActivity) = a.contentResolver.query(Uri.parse("content://com.android.calendar/events"),
        arrayOf("title", "eventLocation", "dtstart", "dtend", "calendar_id"), null, null, "dtstart")!!.use { c ->
        generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getLong(4)) else null }.toList()
    }

    @Test
    fun exportWritesOneWeekOfLecturesAfterThePermission() {
        val a = chooseSemester()
        fun export() = (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        export()
        waitFor("permission request") { shadowOf(a).lastRequestedPermission != null }
        // Without permission, export asks for write and read calendar access and writes no events.
        assertEquals(listOf(WRITE_CALENDAR, READ_CALENDAR), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(listOf<Any>(), events(a))

        shadowOf(a.application).grantPermissions(WRITE_CALENDAR, READ_CALENDAR)
        // After the grant, the semester is picked again to bring back the export dialog.
        pick(a)
        export()
        // Only the current week's meetings are written: 操作系统 today and tomorrow; 网络 starts in week
        // 4.
        waitFor("events") { events(a).size == 2 }
        val cal = a.contentResolver.query(Uri.parse("content://com.android.calendar/calendars"), arrayOf("_id"),
            "account_name = ?", arrayOf("北师小鸦 2"), null)!!.use { it.moveToFirst(); it.getLong(0) }
        fun at(d: LocalDate, h: Int, m: Int) = d.atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val tomorrow = today.plusDays(1)
        // Periods 1-2 become 8:00–9:40 and periods 3-4 become 10:00–11:40, in the device's zone.
        assertEquals(listOf(listOf("操作系统", "教二104", at(today, 8, 0), at(today, 9, 40), cal),
            listOf("操作系统", "教二105", at(tomorrow, 10, 0), at(tomorrow, 11, 40), cal)), events(a))
    }

    @Test
    fun meetingsParseAndWeeksFollowTheCalendar() = runBlocking {
        useData(config = configDir(""))
        val a = startMain()
        idle(500)
        val h = TimetableHelper()
        fun c(lt: String) = TableCourse("c", "7", "网络", "3", "李", "1", lt, false)
        val tue = Item("7", "网络", "教四201", 2, 5, 6)
        val sun = Item("7", "网络", "教四202", 7, 12, 12)
        val net = c("1-8,10-16周 星期二[5-6节] 教四201;1-16周 星期日[12节] 教四202")
        // Each meeting comes back with its set of weeks; "1-8,10-16周" gives weeks 1 to 8 and 10 to
        // 16.
        assertEquals(listOf(((1..8) + (10..16)).toSet() to tue, (1..16).toSet() to sun), TimetableHelper.parseMeetings(net))
        // Week 9 is outside the Tuesday meeting's weeks, so only Sunday's shows.
        assertEquals(listOf(sun), h.parseTable(a, listOf(net), 9))
        assertEquals(listOf(tue, sun), h.parseTable(a, listOf(net), 10))
        // Meetings with no week range, weekday 八, reversed periods 3-2 or periods 11-13 are
        // dropped; only Monday 1-2 in 教一 remains.
        assertEquals(listOf(Item("7", "网络", "教一", 1, 1, 2)), h.parseTable(a, listOf(c(
            "星期二[5-6节] 教四201;1-16周 星期八[1-2节] x;1-16周 星期一[3-2节] x;1-16周 星期一[11-13节] x;1-16周 星期一[1-2节] 教一")), 1))
        // normalizeWeek clamps to 1..20: -1 gives 1 and 21 gives 20.
        assertEquals(listOf(1, 1, 20, 20), listOf(-1, 1, 20, 21).map(h::normalizeWeek))

        // With no week stored, the local week is 1.
        assertEquals(1, h.loadCurrentWeekLocally(a))
        // Stored on last week's Sunday: one calendar week on, even when that was yesterday
        val lastSunday = DateTime.now().withDayOfWeek(1).minusDays(1)
        a.getPreferences(0).edit().putString(PreferenceStore.TIME_TABLE_CURRENT_WEEK,
            Json.encodeToString(WeekAtTime.serializer(), WeekAtTime(5, lastSunday.toString()))).commit()
        // Week 5 stored last Sunday reads as 6 today.
        assertEquals(6, h.loadCurrentWeekLocally(a))

        // Week 1 is the calendar week of the start date, here a Sunday
        useData(config = semesterConfig(today.with(MONDAY).minusDays(8)))
        assertEquals(3, TimetableHelper.fetchWeek(a))
        // fetchWeek also stores the week, replacing the 6 read above.
        assertEquals(3, h.loadCurrentWeekLocally(a))
        useData(config = configDir(""))
        // Without the semester fields fetchWeek gives null, and the stored week 3 is kept.
        assertNull(TimetableHelper.fetchWeek(a))
        assertEquals(3, h.loadCurrentWeekLocally(a))
    }
}
