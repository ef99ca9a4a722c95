/*
 * Turns each course's meeting text into timetable blocks, keeps track of the teaching week, and
 * writes lectures into a device calendar. parseMeetings matches every ";"-separated meeting
 * against MEETING and yields its week set and an Item. parseTable uses it to keep one week's
 * blocks for TimetableView, and exportToCalendar uses it to place each meeting on real dates.
 * fetchWeek derives the week from the semester start date and stores it through PreferenceStore;
 * loadCurrentWeekLocally later moves that stored week forward. Every week count goes through
 * weeksBetween, which snaps both dates to their Monday first.
 */
package com.lorrito.xiaoyadroid.helpers

import android.app.Activity
import com.lorrito.xiaoyadroid.assistants.education.models.TableCourse
import com.lorrito.xiaoyadroid.assistants.education.models.TableCourses
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import com.lorrito.xiaoyadroid.views.TimetableView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.LocalDate
import org.joda.time.Weeks

class TimetableHelper {
    companion object {
        /**
         * Groups, in order: the week list such as "1-8,10-16", the weekday character, the first
         * period, an optional last period, and the rest of the text as the place, which may be
         * empty.
         */
        private val MEETING = Regex("""(\d+(?:-\d+)?(?:,\d+(?:-\d+)?)*)周 星期([一二三四五六日])\[(\d+)(?:-(\d+))?节\]\s*(.*)""")

        // Calendar weeks (Monday first) from a's week to b's week
        fun weeksBetween(a: LocalDate, b: LocalDate) =
            Weeks.weeksBetween(a.withDayOfWeek(DateTimeConstants.MONDAY), b.withDayOfWeek(DateTimeConstants.MONDAY)).weeks

        /**
         * Week 1 is the calendar week holding the configured start date; null when the config has
         * none.
         */
        suspend fun fetchWeek(activity: Activity?): Int? {
            val start = SemesterHelper.getCurrentSemesterInfo().startDate
            // An empty start date means no semester is configured, so no week can be derived.
            if (start.isEmpty()) return null
            // Example: the start is a Wednesday and today is the Monday two weeks later; the two
            // Mondays are 14 days apart, giving 2, so this is week 3. Before the start date the
            // result is 0 or less.
            val week = weeksBetween(LocalDate.parse(start), LocalDate.now()) + 1
            // Cached so that loadCurrentWeekLocally can move it forward later without asking for
            // the semester again.
            PreferenceStore.setTimeTableCurrentWeek(activity, week)
            return week
        }

        /**
         * Each meeting of "1-8,10-16周 星期一[1-2节] 教二101;..." as its weeks and its block;
         * malformed meetings are skipped.
         */
        fun parseMeetings(course: TableCourse): List<Pair<Set<Int>, TimetableView.Item>> =
            course.locationTime.split(";").mapNotNull { MEETING.matchEntire(it.trim()) }.mapNotNull { m ->
                val (weeks, day, first, last, place) = m.destructured
                // A single period such as "[3节]" leaves the last group empty, so the block starts
                // and ends at that period.
                val l = if (last.isEmpty()) first.toInt() else last.toInt()
                // Meetings are dropped here when the first period is below 1, when it comes after
                // the last, or when the last is above 12; "[5-3节]" and "[11-13节]" both give null
                // and are removed by mapNotNull.
                if (first.toInt() !in 1..l || l > 12) null
                else weeks.split(",").flatMap {
                    // "10-16" splits into two parts and gives 10..16, while a lone "5" has one
                    // part, so both ends are 5; a reversed range like "16-10" is empty and adds no
                    // weeks. The set merges weeks that overlap.
                    val r = it.split("-")
                    // The item's weekday is its index in "一二三四五六日" plus one, so 星期一 is 1 and 星期日
                    // is 7, the same numbering as Joda's dayOfWeek, which exportToCalendar
                    // compares against.
                    r.first().toInt()..r.last().toInt()
                }.toSet() to TimetableView.Item(course.courseId, course.name, place,
                    "一二三四五六日".indexOf(day) + 1, first.toInt(), l)
            }
    }

    fun loadTable(activity: Activity?): TableCourses? = PreferenceStore.getTimeTableSettings(activity)

    fun saveTable(activity: Activity?, tableCourses: TableCourses) =
        PreferenceStore.setTimeTableSettings(activity, tableCourses)

    // The stored week moved on by the calendar weeks since it was stored
    fun loadCurrentWeekLocally(activity: Activity?): Int =
        PreferenceStore.getTimeTableCurrentWeek(activity)?.let {
            // Example: week 5 was stored on a Thursday and today is the next Tuesday; the Mondays
            // are one week apart, so this gives 6. With nothing stored, the result is week 1.
            it.week + weeksBetween(LocalDate(DateTime.parse(it.date)), LocalDate.now())
        } ?: 1

    fun getWeekCount() = 20

    /**
     * Example: 0 becomes 1 and 23 becomes 20.
     */
    fun normalizeWeek(week: Int) = week.coerceIn(1, getWeekCount())

    /**
     * A course can add several blocks, one for each of its meetings whose week set holds this
     * week.
     */
    fun parseTable(activity: Activity, courses: List<TableCourse>, week: Int): List<TimetableView.Item> =
        courses.flatMap { parseMeetings(it) }.filter { week in it.first }.map { it.second }

    /**
     * Writes the lectures of the next days (today included; null for the whole semester) into the
     * app's calendar on the IO dispatcher.
     */
    fun exportToCalendar(activity: Activity, courses: List<TableCourse>, days: Int?) =
        GlobalScope.launch(Dispatchers.IO) {
            // Week numbers for later dates are counted forward from today's locally derived week.
            val week = loadCurrentWeekLocally(activity)
            val today = LocalDate.now()
            // Each meeting is paired with its course, because the event needs the course's name
            // and teacher.
            val meetings = courses.flatMap { c -> parseMeetings(c).map { c to it } }
            // Without a calendar id, the coroutine ends and nothing is written.
            val calId = CalendarEventHelper.checkAndAddAccount(activity) ?: return@launch
            // With null, this covers getWeekCount() * 7 = 140 days from today; with 0, it writes
            // nothing.
            for (i in 0 until (days ?: getWeekCount() * 7)) {
                val date = today.plusDays(i)
                // Example: today is Friday of week 4 and the date is the next Monday, so
                // weeksBetween gives 1 and the date falls in week 5.
                val w = week + weeksBetween(today, date)
                for ((course, meeting) in meetings) {
                    val (weeks, item) = meeting
                    if (w !in weeks || item.weekday != date.dayOfWeek) continue
                    // Periods are 1-based, hence the minus one. The event spans from the first
                    // period's start to the last period's end, each joined to this date.
                    CalendarEventHelper.addEvent(activity, calId, course.name, course.teacher, item.place,
                        date.toDateTime(LectureTimeHelper.lectureTimes[item.firstPeriod - 1].start).toDate(),
                        date.toDateTime(LectureTimeHelper.lectureTimes[item.lastPeriod - 1].end).toDate())
                }
            }
        }
}
