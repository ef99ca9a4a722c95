/*
 * Holds one jsoup session and a login state for a student account. login first signs in to the
 * sign-in service with username and password, then opens the education system's entry page so that
 * system sets its own cookies in the same session. Every fetch method afterwards relies on those
 * cookies. fetch turns notice pages into NeedLoginException or TooFrequentException, and parse
 * turns any failure while reading an answer into IOException, so callers deal with those three
 * kinds. Each change of login state is reported to the listener on the main thread.
 */
package com.lorrito.xiaoyadroid.assistants.education

import com.lorrito.xiaoyadroid.assistants.education.models.ExamArrangement
import com.lorrito.xiaoyadroid.assistants.education.models.ExamRound
import com.lorrito.xiaoyadroid.assistants.education.models.ExamScore
import com.lorrito.xiaoyadroid.assistants.education.models.GradeInfo
import com.lorrito.xiaoyadroid.assistants.education.models.Semester
import com.lorrito.xiaoyadroid.assistants.education.models.StudentInfo
import com.lorrito.xiaoyadroid.assistants.education.models.TableCourse
import com.lorrito.xiaoyadroid.assistants.education.models.TableCourses
import com.lorrito.xiaoyadroid.exceptions.LoginException
import com.lorrito.xiaoyadroid.exceptions.NeedLoginException
import com.lorrito.xiaoyadroid.exceptions.TooFrequentException
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Signs in through the sign-in service and reads the education system with that session.
 */
class Assistant {
    enum class LoginState { LOGIN, LOGOUT, LOGINING }

    interface AssistantListener {
        fun onLoginStatusChanged(loginState: LoginState)
    }

    data class StudentDetails(val name: String)

    /**
     * Read by login, so set both before calling it.
     */
    var username = ""
    var password = ""

    private var listener: AssistantListener? = null

    // A jsoup session keeps each host's cookies apart; a new one drops them all
    private var session = newSession()

    /**
     * The listener hears of every change on the main thread.
     */
    var loginState = LoginState.LOGOUT
        set(value) {
            field = value
            // value is captured now, but listener is read only when the coroutine runs, so the
            // call arrives after this setter has returned.
            GlobalScope.launch(Dispatchers.Main) { listener?.onLoginStatusChanged(value) }
        }

    /**
     * Puts the cookies of all hosts in one map; when two cookies share a name, the one met later
     * in the store wins.
     */
    val cookies: Map<String, String>
        get() = session.cookieStore().cookies.associate { it.name to it.value }

    fun setListener(listener: AssistantListener?) {
        this.listener = listener
    }

    /**
     * Drops every cookie, so later fetches carry no session until login succeeds again.
     */
    fun reset() {
        session = newSession()
        loginState = LoginState.LOGOUT
    }

    private fun newSession() = Jsoup.newSession().header(Constants.HEADER_USER_AGENT, Constants.USER_AGENT)

    suspend fun login() {
        // LOGINING is reported before any network work, and any exception below, including
        // cancellation, sets LOGOUT before it is rethrown.
        loginState = LoginState.LOGINING
        try {
            withContext(Dispatchers.IO) {
                // Each attempt starts a fresh session, so cookies from an earlier or failed
                // attempt are not sent.
                session = newSession()
                // Loads the form first so that its hidden inputs can be posted back with the
                // credentials.
                val form = session.newRequest(Constants.URL_LOGIN_ONEBNU).get()
                // Redirects are switched off so that the 302 status itself can be checked.
                val res = session.newRequest(Constants.URL_LOGIN_ONEBNU)
                    .data(form.select("form input[type=hidden]").associate { it.attr("name") to it.`val`() })
                    .data("username", username).data("password", password)
                    .followRedirects(false).method(Connection.Method.POST).execute()
                // Success answers with a redirect to the service; failure shows the form again with its reason
                if (res.statusCode() != 302) {
                    // Uses the #errormsg text, or a generic message when that element is empty or
                    // missing.
                    throw LoginException(res.parse().select("#errormsg").text().ifEmpty { "登录失败" })
                }
                // The education system sends us through the sign-in service, which hands it a ticket
                try {
                    fetch(Constants.URL_LOGIN_ZYFW)
                } catch (e: NeedLoginException) {
                    // At this step a timeout notice means the ticket hand-off failed, so it is
                    // reported as a failed login rather than a lost session.
                    throw LoginException(e.message ?: "登录失败", e)
                }
            }
            loginState = LoginState.LOGIN
        } catch (e: Exception) {
            loginState = LoginState.LOGOUT
            throw e
        }
    }

    /**
     * The page's body; a notice page in place of the data becomes NeedLoginException or TooFrequentException.
     */
    private suspend fun fetch(url: String, data: Map<String, String>? = null, referer: String = Constants.REFERER) =
        withContext(Dispatchers.IO) {
            // Each request sends a Referer, REFERER unless the caller passes another. Content type
            // is ignored so that JSON answers are read like pages.
            val req = session.newRequest(url).header(Constants.HEADER_REFERER, referer).ignoreContentType(true)
            // With data the request is a POST; without it jsoup sends its default GET.
            if (data != null) req.data(data).method(Connection.Method.POST)
            val body = req.execute().body()
            // The page's text becomes the exception message. The timeout check runs first, so a
            // page with both notices gives NeedLoginException.
            if (body.contains("登录已超时")) throw NeedLoginException(Jsoup.parse(body).body().text())
            if (body.contains("过于频繁")) throw TooFrequentException(Jsoup.parse(body).body().text())
            body
        }

    // A malformed answer reaches the callers as IOException, which they all catch
    private inline fun <T> parse(block: () -> T): T = try {
        // Inline, so the block runs in the caller's coroutine. Any exception, even an IOException,
        // is wrapped with its message appended.
        block()
    } catch (e: Exception) {
        throw IOException("教务系统返回的数据无法识别：${e.message}", e)
    }

    // The cells of each row in the page's table
    private fun rows(page: Document) = page.selectFirst("table")!!.select("tbody tr").map { tr -> tr.select("td").map { it.text() } }

    /**
     * Returns the value of the first input with that name, or empty when there is none, which
     * callers test for.
     */
    private fun Document.input(name: String) = select("input[name=$name]").`val`()

    suspend fun fetchStudentInfo(): StudentInfo? {
        // The student page supplies the id and the year and semester inputs used below.
        val page = Jsoup.parse(fetch(Constants.URL_STUDENT_ID))
        val id = page.input("xh")
        // The grade request is sent even when the id is empty; the require below then turns that
        // case into IOException.
        val json = fetch(Constants.URL_GRADE_INFO, mapOf("xh" to id))
        return parse {
            require(id.isNotEmpty())
            val o = JSONObject(json)
            val grade = GradeInfo.create(o.getString("nj"), o.getString("zymc"), o.getString("zydm"))
            StudentInfo.create(id, grade.grade, grade.major, grade.majorId, page.input("xn"), page.input("xq_m"))
        }
    }

    /**
     * Null when the name input is missing or empty.
     */
    suspend fun fetchStudentDetails(): StudentDetails? =
        Jsoup.parse(fetch(Constants.URL_STUDENT_DETAILS)).input("xm").takeIf { it.isNotEmpty() }?.let { StudentDetails(it) }

    /**
     * Posts the combo-box name and reads a JSON array of objects with code and name, mapping each
     * through create in array order.
     */
    private suspend fun <T> dropList(key: String, create: (code: String, name: String) -> T): List<T> {
        val json = fetch(Constants.URL_DROPLIST, mapOf("comboBoxName" to key))
        return parse {
            val array = JSONArray(json)
            (0 until array.length()).map { array.getJSONObject(it).run { create(getString("code"), getString("name")) } }
        }
    }

    suspend fun getSemesters(): List<Semester> = dropList(Constants.DROP_SEMESTER) { code, name -> Semester.create(code, name) }

    /**
     * ExamRound.create takes the name first and the code second.
     */
    suspend fun getExamRounds(): List<ExamRound> = dropList(Constants.DROP_EXAM_NAME) { code, name -> ExamRound.create(name, code) }

    suspend fun getTableCourses(semester: Semester): TableCourses {
        // params is "xn=<year>&xq=<semester>" in URL-safe Base64
        val params = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("xn=${semester.year}&xq=${semester.semester}".toByteArray())
        // withoutPadding leaves no trailing '=' to escape after the URL. The timetable page gets
        // its own Referer.
        val page = Jsoup.parse(fetch(Constants.URL_TIMETABLE + params, referer = Constants.REFERER_TIMETABLE))
        return parse {
            // Each row needs at least six cells or indexing throws, which parse reports as
            // IOException. The sixth cell is true only on an exact match with 是.
            val table = rows(page).map { TableCourse.create(it[0], it[1], it[2], it[3], it[4], it[5] == "是") }
            TableCourses.create(page.select("caption").text(), table, semester.name)
        }
    }

    suspend fun getExamArrangement(round: ExamRound): List<ExamArrangement> {
        // The round's year, semester and round are posted as form fields.
        val page = Jsoup.parse(fetch(Constants.URL_DATA_TABLE + Constants.TABLE_EXAM_ARRANGEMENT,
            mapOf("xn" to round.year, "xq" to round.semester, "kslc" to round.round)))
        // Reads seven cells per row, in order.
        return parse { rows(page).map { ExamArrangement.create(it[0], it[1], it[2], it[3], it[4], it[5], it[6]) } }
    }

    /**
     * All semesters' scores, major and minor.
     */
    suspend fun getExamScores(): List<ExamScore> {
        val page = Jsoup.parse(fetch(Constants.URL_EXAM_SCORE,
            mapOf("sjxz" to "sjxz1", "ysyx" to "yscj", "zx" to "1", "fx" to "1"), Constants.REFERER_EXAM_SCORE))
        return parse {
            // Reads nine cells per row. The eighth and ninth become booleans by exact match
            // against fixed labels, so any other text gives false.
            rows(page).map { ExamScore.create(it[0], it[1], it[2], it[3], it[4], it[5], it[6], it[7] == "初修", it[8] == "主修") }
        }
    }
}
