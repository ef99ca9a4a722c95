/*
 * Tests the exam-arrangement and score screens together with the models behind them. The first two
 * tests put crafted exams or scores into a copy of the sample data, restart StandInServer on it,
 * open the row in the function list and read the texts shown. The scores test also goes through
 * the LoginActivity that the screen starts and the GPA report dialog. The last test calls the
 * models directly: ExamArrangement time parsing and remaining days, ExamRound.create, the
 * four-point scales of ExamScore, and GpaHelper's weighted sums and empty report.
 */
package com.lorrito.xiaoyadroid

import android.app.Activity.RESULT_OK
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorrito.xiaoyadroid.assistants.education.Assistant
import com.lorrito.xiaoyadroid.assistants.education.models.ExamArrangement
import com.lorrito.xiaoyadroid.assistants.education.models.ExamRound
import com.lorrito.xiaoyadroid.assistants.education.models.ExamScore
import com.lorrito.xiaoyadroid.exceptions.FormatException
import com.lorrito.xiaoyadroid.fragments.ExamArrangementFragment
import com.lorrito.xiaoyadroid.fragments.ExamScoreFragment
import com.lorrito.xiaoyadroid.helpers.GpaHelper
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "h1600dp") // tall enough for every row
class ExamTest : AppTest() {
    val today: LocalDate = LocalDate.now()
    /**
     * A deep copy through text, so edits to data and me leave sample as it was read.
     */
    val data = JSONObject(sample.toString())
    val me = data.getJSONArray("students").getJSONObject(0)

    /**
     * The "[9]" code before the course name does not appear on screen (see the row check below).
     * The time is today plus day days, followed by the from-to clock times.
     */
    fun exam(course: String, day: Long, from: String, to: String, place: String = "教二104") = JSONObject().put("course", "[9]$course")
        .put("credit", "3").put("classification", "专业必修课").put("examType", "闭卷")
        .put("time", "${today.plusDays(day)}(星期)$from-$to").put("place", place).put("seat", "23")

    fun functions(): MainActivity {
        // Sets the ever-logged-in flag in the "MainActivity" preferences under PreferenceStore's
        // key before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putBoolean(PreferenceStore.EVER_LOGGED_IN, true).commit()
        return startMain().apply { findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_function }
    }

    @Test
    fun examsOfTheCurrentRoundThenAnotherGroupedByRemainingDays() {
        me.put("schoolYear", "2025").put("semester", "1") // the third round's
        val rounds = me.getJSONArray("examRounds") // 体育 is in progress but in the day's last minute
        // Remaining days are 3, -2, 0 and 3, so the two exams 3 days away share a group.
        rounds.getJSONObject(2).put("exams", JSONArray().put(exam("编译原理", 3, "09:00", "11:00", "教八305"))
            .put(exam("操作系统", -2, "09:00", "11:00")).put(exam("体育", 0, "00:00", "23:59")).put(exam("网络", 3, "14:00", "16:00")))
        rounds.getJSONObject(1).put("exams", JSONArray().put(exam("数据库", 10, "09:00", "11:00")))
        useData(data, configDir(""))
        saveLogin()
        val a = functions()
        waitFor("login") { app(a).assistant.loginState == Assistant.LoginState.LOGIN }
        waitFor("function list") { tap(a.window.decorView, "考试安排") }
        val names = setOf("剩余3天", "已结束", "正在考试中", "剩余10天", "编译原理", "操作系统", "体育", "网络", "数据库")
        waitFor("current round") { "编译原理" in screen(a) }
        // Each group's label comes before its exams, and the groups appear in this order:
        // upcoming, ended, then in progress.
        assertEquals(listOf("剩余3天", "编译原理", "网络", "已结束", "操作系统", "正在考试中", "体育"), screen(a).filter { it in names })
        // Each row shows the course name, the time text, the place and the seat, in that order.
        val row = screen(a).let { it.subList(it.indexOf("编译原理"), it.indexOf("编译原理") + 4) }
        assertEquals(listOf("编译原理", "${today.plusDays(3)}(星期)09:00-11:00", "教八305", "23"), row)
        assertEquals("2025-2026学年春季学期期末考试", a.title)

        // The fab opens the list of exam rounds.
        val fab = a.supportFragmentManager.fragments.filterIsInstance<ExamArrangementFragment>()[0].view!!.findViewById<View>(R.id.fab)
        fab.performClick()
        waitFor("round list") { tap(dialog()?.window?.decorView, "2026-2027学年秋季学期期中考试") }
        // Round 2 holds only 数据库, 10 days away, so a single group remains.
        waitFor("second round") { screen(a).filter { it in names } == listOf("剩余10天", "数据库") }
        assertEquals("2026-2027学年秋季学期期中考试", a.title)
    }

    /**
     * score1 is shown as 平时成绩 and score2 as 期末成绩; initial = false adds " (重修)" and major = false
     * adds " (辅修)" to the name.
     */
    fun score(semester: String, course: String, credit: String, kind: String, s1: String, s2: String, s: String, initial: Boolean = true, major: Boolean = true) =
        JSONObject().put("semester", semester).put("course", course).put("credit", credit).put("classification", kind)
            .put("score1", s1).put("score2", s2).put("score", s).put("initial", initial).put("major", major)

    @Test
    fun scoresAfterLoginAndTheGpaReport() {
        val autumn = "2024-2025学年秋季学期"
        val spring = "2025-2026学年春季学期"
        // 微观经济学 has no numeric score ("缓考"), so it is listed but its 3 credits stay out of the 13
        // counted in the report.
        me.put("scores", JSONArray().put(score(autumn, "[1]程序设计", "4", "专业必修课", "88", "92", "91"))
            .put(score(autumn, "[2]大学英语", "2", "公共课", "70", "73", "72"))
            .put(score(spring, "[3]数据结构", "4", "专业必修课", "85", "83", "84"))
            .put(score(spring, "[4]离散数学", "3", "专业选修课", "70", "55", "61", initial = false))
            .put(score(spring, "[5]微观经济学", "3", "专业选修课", "", "", "缓考", false, false)))
        useData(data, configDir(""))
        val a = functions()
        waitFor("function list") { tap(a.window.decorView, "成绩·学分·GPA") }
        // Opening the scores row without a login starts LoginActivity first.
        val login = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Logs the assistant in directly and then returns RESULT_OK from the login activity, so
        // the screen continues as if the user had logged in.
        app(a).assistant.run {
            username = me.getString("username")
            password = me.getString("password")
            runBlocking { login() }
        }
        shadowOf(a).receiveResult(login, RESULT_OK, null)
        waitFor("scores") { "微观经济学 (辅修) (重修)" in screen(a) }
        // A row's texts in order: course, total score, credit, the "学分" label, then each part
        // score followed by its label.
        assertEquals(listOf("专业必修课", "程序设计", "91", "4", "学分", "88", "平时成绩", "92", "期末成绩"), screen(a).let { it.subList(it.indexOf("专业必修课"), it.indexOf("专业必修课") + 9) })
        val names = setOf("专业必修课", "公共课", "专业选修课", "程序设计", "大学英语", "数据结构", "离散数学 (重修)", "微观经济学 (辅修) (重修)")
        // Courses are grouped under their classification, in the order each classification first
        // appears.
        assertEquals(listOf("专业必修课", "程序设计", "数据结构", "公共课", "大学英语", "专业选修课", "离散数学 (重修)", "微观经济学 (辅修) (重修)"),
            screen(a).filter { it in names })
        assertEquals("成绩·学分·GPA", a.title)

        a.supportFragmentManager.fragments.filterIsInstance<ExamScoreFragment>()[0].view!!.findViewById<View>(R.id.fab).performClick()
        waitFor("GPA report") { dialogTexts().isNotEmpty() }
        // Collapsing whitespace lets the substring checks ignore how the report text is laid out.
        val report = dialogTexts()[0].replace(Regex("\\s+"), " ")
        // 13 credits are 4 + 2 + 4 + 3, and by classification 8, 3 and 2.
        for (s in listOf("已修读学分：13.00", "专业必修课: 8.00", "专业选修课: 3.00", "公共课: 2.00")) assertTrue(s, s in report)
        // All 13 graded credits: 91×4, 72×2, 84×4, 61×3; then without 大学英语 (公共课)
        val all = listOf("2.90", "79.00", "2.69", "3.08", "2.92", "2.83")
        // Examples: the weighted average of all courses is 1027 / 13 = 79.00 and without 大学英语 it
        // is 883 / 11 = 80.27; the standard four-point value is (4·4 + 2·2 + 3·4 + 1·3) / 13 =
        // 2.69.
        val major = listOf("3.03", "80.27", "2.82", "3.09", "3.09", "2.93")
        // Takes the value after each "算法…：" label; the first 12 are the overall set and then the
        // major-only set.
        assertEquals(all + major, Regex("算法(\\(\\d\\))?： ?(\\S+)").findAll(report).map { it.groupValues[2] }.take(12).toList())
    }

    @Test
    fun examTimesRoundsScalesAndTotals() {
        fun create(time: String) = ExamArrangement.create("[A1]编译原理", "3", "专业必修课", "闭卷", time, "教八305", "12")
        val e = create("2026-12-28(星期一)09:00-11:30")
        // The bracketed code is dropped from the name, and the begin and end times combine the
        // date with the from and to times.
        assertEquals(listOf("编译原理", DateTime(2026, 12, 28, 9, 0), DateTime(2026, 12, 28, 11, 30)), listOf(e.courseName, e.beginTime, e.endTime))
        // A time that is only a word, or one with no end time, throws FormatException.
        for (bad in listOf("待定", "2026-12-28(星期一)09:00")) assertThrows(FormatException::class.java) { create(bad) }

        val now = DateTime.now()
        fun at(begin: DateTime, end: DateTime) = e.copy(beginTime = begin, endTime = end)
        val ended = at(now.minusDays(3).minusHours(2), now.minusDays(3).minusHours(1))
        val tomorrow = now.plusDays(1).withTimeAtStartOfDay()
        val later = at(now.plusDays(2).plusHours(1), now.plusDays(2).plusHours(3))
        // An exam at the next midnight is less than a day away and counts 0, yet its friendly text
        // below reads 剩余1天.
        assertEquals(listOf(-3, 0, 2), listOf(ended, at(tomorrow, tomorrow.plusHours(2)), later).map { it.remainingDays })
        assertEquals(listOf("已结束", "剩余1天", "正在考试中"), listOf(ended, at(tomorrow, tomorrow.plusHours(2)),
            at(now.minusHours(1), now.plusHours(1))).map { it.remainingDaysFriendly })

        // The code "2026,0,2" is kept whole and also split into its three fields; with only two
        // fields, create throws.
        assertEquals(ExamRound("期末", "2026,0,2", "2026", "0", "2"), ExamRound.create("期末", "2026,0,2"))
        assertThrows(FormatException::class.java) { ExamRound.create("期末", "2026,0") }

        fun s(score: String, credit: String = "2") = ExamScore.create("2025-2026学年春季学期", "[1]课", credit, "专业必修课", "", "", score, true, true)
        // Boundary scores for every scale; 89.5 counts as 3.0 on the standard scale, and the
        // non-numeric "优秀" gives null on every scale.
        val edges = listOf("100", "90", "89.5", "89", "85", "84", "75", "74", "60", "59", "优秀").map(::s)
        assertEquals(listOf(4.0, 4.0, 3.0, 3.0, 3.0, 3.0, 2.0, 2.0, 1.0, 0.0, null), edges.map { it.standardFourPointsGPA })
        assertEquals(listOf(4.0, 4.0, 4.0, 4.0, 4.0, 3.0, 3.0, 3.0, 2.0, 0.0, null), edges.map { it.improvedFourPointsGPA1 })
        assertEquals(listOf(4.0, 4.0, 4.0, 4.0, 4.0, 3.0, 3.0, 2.0, 2.0, 0.0, null), edges.map { it.improvedFourPointsGPA2 })
        assertEquals(listOf(4.0, 4.0, 3.7, 3.7, 3.7, 3.3, 2.7, 2.3, 1.0, 0.0, null), edges.map { it.pkuFourPointsGPA })

        val gpa = GpaHelper.Gpa()
        listOf(s("90", "3"), s("85"), s("优秀", "4"), s("70", "")).forEach(gpa::addScore)
        // The average is (90·3 + 85·2) / 5 = 88. The total credit is 5, because neither the 4
        // credits of "优秀" nor the empty credit count. Rounding to 9 decimals absorbs
        // floating-point error.
        assertEquals(listOf(88.0, 3.8, 5.0), listOf(gpa.standardWeightedAveragePoints, gpa.bnuFivePoints, gpa.totalCredit).map { Math.round(it * 1e9) / 1e9 })
        // Standard: (4·3 + 3·2) / 5 = 3.60; on the PKU scale: (4·3 + 3.7·2) / 5 = 3.88.
        assertEquals(listOf("3.60", "4.00", "4.00", "3.88"), listOf(gpa.standardFourPoints, gpa.improvedFourPoints1, gpa.improvedFourPoints2, gpa.pkuFourPoints).map { GpaHelper.format(it) })
        val empty = GpaHelper.generateGpaReport(listOf()).toString()
        assertTrue("已修读学分：0.00" in empty)
        // With no courses, all 24 algorithm values read "无课程".
        assertEquals(List(24) { "无课程" }, Regex("算法\\S*：\\s*(\\S+)").findAll(empty).map { it.groupValues[1] }.toList())
    }
}
