/*
 * Exercises failure handling in the education assistant and MainActivity through StandInServer's
 * controls: `minIntervalMs` for too-frequent answers, `dropSessions` for lost sessions and `stop`
 * for a refused connection. The first test checks that each case raises its alert from the
 * semester menu, and that a lost session logs in again with new cookies. The second checks that a
 * re-login request during a login still lets a later network alert show. The third calls Assistant
 * directly and checks which exception each failure throws.
 */
package com.lorrito.xiaoyadroid

import com.lorrito.xiaoyadroid.assistants.education.Assistant
import com.lorrito.xiaoyadroid.assistants.education.Assistant.LoginState
import com.lorrito.xiaoyadroid.data.FunctionData
import com.lorrito.xiaoyadroid.exceptions.LoginException
import com.lorrito.xiaoyadroid.exceptions.NeedLoginException
import com.lorrito.xiaoyadroid.exceptions.TooFrequentException
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

class SessionTest : AppTest() {
    @Test
    fun tooFrequentLostSessionAndNetworkFaultAlertAndLostSessionLogsInAgain() {
        useData(config = configDir("")) // no notice page over the function list
        saveLogin()
        val a = startMain()
        val assistant = app(a).assistant
        // Counts as logged in only when the state is LOGIN and the first function row shows the
        // student's name.
        val loggedIn = { assistant.loginState == LoginState.LOGIN && FunctionData.functions[0].title == student.getString("name") }
        // Opens the semester menu and waits for a dialog text that contains the given alert.
        fun semesters(alert: String) {
            shadowOf(a).clickMenuItem(R.id.select_semester)
            waitFor(alert) { dialogTexts().any { alert in it } }
        }
        waitFor("login", condition = loggedIn)
        // A 60000 ms minimum interval makes the semester request count as too fast.
        StandInServer.minIntervalMs = 60000 // the call after the status row's comes too fast
        semesters(a.getString(R.string.too_frequent_error))

        StandInServer.minIntervalMs = 0
        // Cookies of the first session, kept to compare after the automatic re-login.
        val before = assistant.cookies
        StandInServer.dropSessions()
        semesters(a.getString(R.string.need_login_error))
        waitFor("login again", condition = loggedIn)
        // The new login leaves a different set of cookies.
        assertNotEquals(before, assistant.cookies)

        StandInServer.stop() // AppTest's @Before starts it again
        // With nothing listening, the IOException's "Connection refused" message reaches the
        // alert.
        semesters("Connection refused")
    }

    @Test
    fun reLoginDuringALoginLeavesLaterAlertsOn() {
        val a = startMain()
        // Puts the assistant in the logging-in state before onReLogin is called.
        app(a).assistant.loginState = LoginState.LOGINING
        a.onReLogin(NeedLoginException("x"))
        a.onNetworkError(IOException("网络故障"))
        // The network alert still shows after that re-login request.
        waitFor("network alert") { "网络故障" in dialogTexts() }
    }

    @Test
    fun assistantErrorPaths() {
        // Runs a suspend call to completion on the test thread, so assertThrows sees what it
        // throws.
        fun <T> call(f: suspend () -> T) = runBlocking { f() }
        val data = JSONObject(sample.toString())
        val s = data.getJSONArray("students").getJSONObject(0)
        s.getJSONArray("semesters").getJSONObject(0).put("code", "2026") // no ","
        useData(data)
        val a = Assistant().apply { username = s.getString("username"); password = "wrong" }
        // A wrong password gives a LoginException that carries the server's message unchanged.
        assertEquals("您提供的用户名或者密码有误。", assertThrows(LoginException::class.java) { call { a.login() } }.message)
        a.password = s.getString("password")
        call { a.login() }
        // With that semester code, getSemesters fails with an IOException instead of returning a
        // list.
        assertThrows(IOException::class.java) { call { a.getSemesters() } }
        StandInServer.minIntervalMs = 60000
        assertThrows(TooFrequentException::class.java) { call { a.getExamRounds() } }
        StandInServer.dropSessions()
        // Once the server drops sessions, the same call throws NeedLoginException.
        assertThrows(NeedLoginException::class.java) { call { a.getExamRounds() } }
    }
}
