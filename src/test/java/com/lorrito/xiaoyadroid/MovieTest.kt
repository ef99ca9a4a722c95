package com.lorrito.xiaoyadroid

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.lorrito.xiaoyadroid.fragments.BrowserFragment
import com.lorrito.xiaoyadroid.fragments.StringListDialogFragment
import com.lorrito.xiaoyadroid.models.PlayHistory
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import com.lorrito.xiaoyadroid.stores.RawResLoader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer

@Config(qualifiers = "h2000dp")
class MovieTest : AppTest() {
    @Test
    fun siteOpensWithScriptSearchesAndKeepsPlayHistory() {
        val a = functionTab()
        val site = a.getString(R.string.movie_url)
        waitFor("movie row") { tap(a.window.decorView, "532 Movie") }
        waitFor("movie page") { web(a)?.let { shadowOf(it).lastLoadedUrl } == site }
        assertEquals("532 Movie", a.title)
        val w = shadowOf(web(a)!!)
        // Calling onPageFinished by hand for the site root makes the client evaluate the movie532
        // raw script, which becomes the last evaluated JavaScript.
        w.webViewClient.onPageFinished(web(a), site)
        assertEquals(RawResLoader.load(a, "movie532"), w.lastEvaluatedJavascript)

        waitFor("search box") { a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.app_bar_search) != null }
        val search = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.app_bar_search).actionView as SearchView
        // The query holds a double quote; the check below expects it inserted as a JSON-quoted
        // literal, so the quote is escaped instead of ending the script's string.
        search.setQuery("千与\"千寻", true)
        assertTrue(w.lastEvaluatedJavascript, w.lastEvaluatedJavascript.contains("value = ${JSONObject.quote("千与\"千寻")};"))

        // Player pages finish: the page answers the title it plays; the newest ten are kept, each once, latest first.
        fun play(n: Int) {
            w.webViewClient.onPageFinished(web(a), "$site/player/$n")
            assertEquals("document.getElementById('playing').innerHTML", w.lastEvaluatedJavascript)
            // Answers as the page would, with a JSON string; the title 电影n is the text between the
            // “ ” quotes.
            w.lastEvaluatedJavascriptCallback.onReceiveValue("\"正在播放：“电影$n” \"")
        }
        (1..12).forEach(::play)
        play(5)
        // Twelve plays exceed ten, so 1 and 2 drop out; replaying 5 moves it to the front instead
        // of adding a second entry, giving 5, 12, 11 … 6, 4, 3.
        val history = listOf(5, 12, 11, 10, 9, 8, 7, 6, 4, 3).map { PlayHistory("电影$it", "$site/player/$it") }
        assertEquals(history, PreferenceStore.getPlayHistory(a))

        shadowOf(a).clickMenuItem(R.id.play_history)
        val page = a.supportFragmentManager.findFragmentById(R.id.function_container) as BrowserFragment
        // Looked up on each call because the dialog fragment may only appear after the menu click
        // has been processed.
        val d = { (page.childFragmentManager.findFragmentByTag("select_history") as? StringListDialogFragment)?.dialog }
        waitFor("history") { d()?.isShowing == true && texts(d()!!.window!!.decorView) == history.map { it.title } }
        assertTrue(tap(d()!!.window!!.decorView, "电影11"))
        // Tapping a history entry loads its URL in the same WebView.
        assertEquals("$site/player/11", w.lastLoadedUrl)
    }

    @Test
    fun siteNotAnsweringAlerts() {
        val a = functionTab()
        StandInServer.stop() // AppTest's @Before starts it again for the next test
        waitFor("movie row") { tap(a.window.decorView, "532 Movie") }
        // With the site unreachable, the no_campus_network alert shows and no WebView is created.
        waitFor("alert") { shownAlert(a.getString(R.string.no_campus_network)) }
        assertNull(web(a))
    }
}
