/*
 * Tests the function tab of MainActivity: the rows before and after login, the accent colour of
 * some rows, the rows that open Flutter screens or web pages with the assistant's cookies, the web
 * client's handling of tel links and analytics requests, recovery after the server drops sessions,
 * and the skin menu. The top-level helpers extend AppTest, so other screen tests can open the tab
 * the same way. functionTab marks the notice as seen and optionally waits for login, web finds the
 * open page's WebView, req builds requests for calling the WebView client directly, and color
 * reads theme attributes.
 */
package com.lorrito.xiaoyadroid

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorrito.xiaoyadroid.assistants.education.Assistant.LoginState
import com.lorrito.xiaoyadroid.fragments.BrowserFragment
import com.lorrito.xiaoyadroid.fragments.StringListDialogFragment
import com.lorrito.xiaoyadroid.helpers.SkinNameHelper
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import com.lorrito.xiaoyadroid.stores.RawResLoader
import io.flutter.embedding.android.FlutterActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/**
 * Looks at every dialog shown so far that is still showing, not just the latest one.
 */
fun AppTest.shownAlert(text: String) = ShadowDialog.getShownDialogs().any { it.isShowing && text in texts(it.window!!.decorView) }

/** MainActivity on the function tab with no notice pending; with login, once the assistant has logged in. */
fun AppTest.functionTab(login: Boolean = true): MainActivity {
    // Marks notice version 1 as already seen.
    RuntimeEnvironment.getApplication().getSharedPreferences("notice.settings.v2", 0).edit().putLong("notice.lastVer", 1).commit()
    if (login) saveLogin()
    val a = startMain()
    a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_function
    // Without login there is nothing to wait for, so the activity is returned right away.
    if (login) waitFor("login") { app(a).assistant.loginState == LoginState.LOGIN }
    return a
}

/** The WebView of the page open in the function tab. */
fun web(a: MainActivity) =
    (a.supportFragmentManager.findFragmentById(R.id.function_container) as? BrowserFragment)?.view?.findViewById<WebView>(R.id.webView)

/**
 * A bare main-frame GET with no headers and no gesture, enough for calling
 * shouldOverrideUrlLoading and shouldInterceptRequest by hand.
 */
fun req(u: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(u)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}

/**
 * For a colour attribute, the resolved data is the colour int itself.
 */
fun color(c: Context, attr: Int) = TypedValue().also { c.theme.resolveAttribute(attr, it, true) }.data

@Config(qualifiers = "h2000dp") // room for the whole function list
class FunctionListTest : AppTest() {
    fun list(a: MainActivity) = texts(a.findViewById(R.id.list))

    /**
     * The Up button pops the page, and the wait lasts until the back stack is empty and the list
     * shows 帮助 again.
     */
    fun back(a: MainActivity) {
        shadowOf(a).clickMenuItem(android.R.id.home)
        waitFor("function list") { a.supportFragmentManager.backStackEntryCount == 0 && "帮助" in list(a) }
    }

    @Test
    fun statusRowOnlyBeforeLoginThenSectionsRowsAccentAndFlutterScreens() {
        val first = functionTab(false)
        // Logged out, the list holds only the status row, which prompts to log in.
        waitFor("status row") { list(first) == listOf("亲爱的", "登录", "登录数字京师，解锁全部功能") }

        val a = functionTab()
        val name = student.getString("name")
        waitFor("full list") { name in list(a) }
        // After login, the student's name replaces the prompt and every section and row appears,
        // in this order.
        assertEquals(listOf("亲爱的", name, "我的羁绊", "考试安排", "成绩·学分·GPA", "每日任务", "空闲教室", "锻炼打卡", "532 Movie",
            "精彩活动", "图书馆", "馆藏查询", "借阅查询", "在你身边", "校园平面图", "校历", "常用电话", "评课", "匿名树洞", "实名树洞",
            "帮助", "关于我们"), list(a))
        // Highlighted rows use colorAccent and the others use colorFunctionTitle.
        val (hot, plain) = listOf(R.attr.colorAccent, R.attr.colorFunctionTitle).map { color(a, it) }
        assertEquals(listOf(hot, hot, hot, hot, plain, plain), listOf("精彩活动", "评课", "匿名树洞", "实名树洞", "考试安排", "帮助")
            .map { find(a.window.decorView, it)!!.currentTextColor })

        // Each of these rows stores its route on the app and starts FlutterActivity, whose only
        // text begins with that route.
        for ((row, route) in listOf("评课" to "/course-eval", "匿名树洞" to "/tree-hole", "实名树洞" to "/real-name-tree-hole")) {
            assertTrue(tap(a.window.decorView, row))
            assertEquals(route, app(a).route)
            val f = Robolectric.buildActivity(FlutterActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
            assertTrue(screen(f).single().startsWith("route: $route\n"))
        }
    }

    @Test
    fun pageRowsLoadTheirUrlWithCookiesUnderTheirTitleAndHelpShowsNotices() {
        val a = functionTab()
        // Every cookie becomes "key=value; ", including the last one, and this string is expected
        // as the page's Cookie header.
        val cookies = app(a).assistant.cookies.entries.joinToString("") { "${it.key}=${it.value}; " }
        assertTrue(cookies.isNotEmpty())
        for ((row, url, title) in listOf(Triple("精彩活动", R.string.activity_url, "活动"), Triple("锻炼打卡", R.string.sports_url, "京师体育"),
            Triple("馆藏查询", R.string.library_book_url, "馆藏查询"), Triple("借阅查询", R.string.library_borrow_url, "借阅查询"),
            Triple("校园平面图", R.string.school_map_url, "校园平面图"), Triple("校历", R.string.school_calendar_url, "查看校历"),
            Triple("常用电话", R.string.phone_book_url, "师大电话本"), Triple("关于我们", R.string.about_us, "关于我们"))) {
            // tap returns false until the row is shown, so the wait retries it.
            waitFor(row) { tap(a.window.decorView, row) }
            waitFor("$row page") { web(a)?.let { shadowOf(it).lastLoadedUrl } == a.getString(url) }
            val w = shadowOf(web(a)!!)
            assertEquals(cookies, w.lastAdditionalHttpHeaders["Cookie"])
            assertEquals(title, a.title)
            // An open page adds one back-stack entry and shows the Up arrow.
            assertTrue(a.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
            assertEquals(1, a.supportFragmentManager.backStackEntryCount)
            // Finishing a page injects the raw "sports" script only for 锻炼打卡; every other page
            // evaluates nothing.
            w.webViewClient.onPageFinished(web(a), a.getString(url))
            assertEquals(if (row == "锻炼打卡") RawResLoader.load(a, "sports") else null, w.lastEvaluatedJavascript)
            back(a)
            assertEquals("北师小鸦 2", a.title)
            assertFalse(a.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        }

        assertTrue(tap(a.window.decorView, "帮助"))
        // Each piece of the configured notice text between '>' and '@' must appear somewhere on
        // the notice screen.
        val notices = JSONObject(File("stubs/config/BNU.json").readText()).getJSONObject("android").getString("Notice")
        waitFor("each notice's date, title and text") {
            a.title == "公告" && screen(a).joinToString().let { t -> notices.split('>', '@').all { it in t } }
        }
    }

    @Test
    fun telDialsTrackingIsAnsweredEmptyAndLostSessionOnCheckedPageAlerts() {
        val a = functionTab()
        waitFor("phone book") { tap(a.window.decorView, "常用电话") }
        waitFor("page") { web(a)?.let { shadowOf(it).lastLoadedUrl } != null }
        val w = web(a)!!
        val client = shadowOf(w).webViewClient
        // A tel: link is taken over and opens the dialer with the same number.
        assertTrue(client.shouldOverrideUrlLoading(w, req("tel:010-58807000")))
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:010-58807000", dial.data.toString())
        assertFalse(client.shouldOverrideUrlLoading(w, req("https://www.bnu.edu.cn/")))
        // Analytics requests, whether by host or by "analytics" in the query, get an empty answer;
        // any other request returns null and loads normally.
        assertEquals(0, client.shouldInterceptRequest(w, req("https://www.google-analytics.com/analytics.js"))!!.data.readBytes().size)
        assertEquals(0, client.shouldInterceptRequest(w, req("https://x.cn/a.js?id=analytics"))!!.data.readBytes().size)
        assertNull(client.shouldInterceptRequest(w, req("https://www.bnu.edu.cn/a.js")))
        back(a)

        // The server forgets its sessions, so the next page's login check fails.
        StandInServer.dropSessions()
        assertTrue(tap(a.window.decorView, "馆藏查询"))
        // After the alert, the assistant logs in again and the tab returns to the list.
        waitFor("alert") { shownAlert(a.getString(R.string.need_login_error)) }
        waitFor("logged in again and back on the list") {
            app(a).assistant.loginState == LoginState.LOGIN && a.supportFragmentManager.backStackEntryCount == 0
        }
    }

    @Test
    fun skinMenuSavesTheChoiceAndRestartsInThatTheme() {
        val a = functionTab(false)
        // clickMenuItem returns false until the menu is ready.
        waitFor("skin menu") { shadowOf(a).clickMenuItem(R.id.select_skin) }
        val d = { (a.supportFragmentManager.findFragmentByTag("select_skin") as? StringListDialogFragment)?.dialog }
        waitFor("skin list") { d()?.isShowing == true && texts(d()!!.window!!.decorView) == SkinNameHelper.skinNames }
        assertTrue(tap(d()!!.window!!.decorView, "暗夜黑鸦"))
        assertEquals("暗夜黑鸦", PreferenceStore.getSkinSettings(a))
        // Choosing a skin saves it and finishes the activity, and a new MainActivity is started.
        assertTrue(a.isFinishing)
        val b = Robolectric.buildActivity(MainActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The new activity resolves the dark theme's accent, which differs from the old one's.
        assertEquals(color(ContextThemeWrapper(b, R.style.DarkTheme), R.attr.colorAccent), color(b, R.attr.colorAccent))
        assertNotEquals(color(a, R.attr.colorAccent), color(b, R.attr.colorAccent))
    }
}
