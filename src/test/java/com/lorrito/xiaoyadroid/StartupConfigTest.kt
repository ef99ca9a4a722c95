/*
 * Tests MainActivity's reaction to the startup config: update prompts with a skip limit, an
 * announcement from alert.json, the notice page and campus map, and the MetaDataStore and
 * NoticeStore caches behind them. `configDir` writes a new temporary folder on each call, which
 * the tests pass to useData. `button` reads from the AlertDialog that `dialog()` returns, so it is
 * only used while one is showing.
 */
package com.lorrito.xiaoyadroid

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorrito.xiaoyadroid.helpers.CampusMap
import com.lorrito.xiaoyadroid.models.GeoLocation
import com.lorrito.xiaoyadroid.models.Notice
import com.lorrito.xiaoyadroid.stores.MetaDataStore
import com.lorrito.xiaoyadroid.stores.NoticeStore
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import java.io.File
import java.nio.file.Files
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A config folder for the stand-in: BNU.json with these "android" entries, alert.json if given, one building. */
fun configDir(android: String, alert: String? = null): File = Files.createTempDirectory("config").toFile().apply {
    // `android` is pasted in as raw JSON members, so callers pass quoted pairs such as
    // "LatestVersionCode":"2".
    File(this, "BNU.json").writeText("{\"android\":{$android}}")
    alert?.let { File(this, "alert.json").writeText(it) }
    // This single building is what CampusMap.getGeoLocation resolves "试验楼101" to in the notice
    // test.
    File(this, "buildingLocation.json").writeText("""[{"buildingName":"试验楼","location":{"latitude":39.5,"longitude":116.5}}]""")
}

class StartupConfigTest : AppTest() {
    /**
     * A getter, so each use reads the application current at that moment.
     */
    val ctx get() = RuntimeEnvironment.getApplication()

    fun button(which: Int) = (dialog() as AlertDialog).getButton(which)

    @Test
    fun updateSkipsUntilTheLimitThenForcesAndResetsWhenUpToDate() {
        // A LatestVersionCode of 2, a skip limit of 2, and the update text the dialog should show.
        useData(config = configDir(""""LatestVersionCode":"2","SkipUpdateTimes":"2","UpdateInfo":"新版说明""""))
        val u = startMain()
        waitFor("update dialog") { "新版说明" in dialogTexts() }
        button(BUTTON_POSITIVE).performClick()
        // Choosing update opens the store page and finishes the activity.
        waitFor("store page") { u.isFinishing && dialog() == null }
        assertEquals(0, PreferenceStore.getUpdateSkipTimes(u).skipTimes) // updating is no skip
        for (skips in listOf(1, 1)) { // a second dismissal the same day counts no skip
            val a = startMain()
            waitFor("update dialog") { "新版说明" in dialogTexts() }
            assertTrue(dialogTexts().containsAll(listOf("发现新版本", "跳过", "更新")))
            button(BUTTON_NEGATIVE).performClick()
            waitFor("skip count $skips") { dialog() == null && PreferenceStore.getUpdateSkipTimes(a).skipTimes == skips }
        }
        // With the count set to the limit of 2, the next start forces the update and offers no
        // skip.
        PreferenceStore.setUpdateSkipTimes(startMain(), 2)
        val a = startMain()
        waitFor("forced update") { "当前版本已停止支持，请更新" in dialogTexts() }
        assertFalse("跳过" in dialogTexts())
        button(BUTTON_POSITIVE).performClick()
        waitFor("store page") { a.isFinishing }
        // The forced update starts an ACTION_VIEW intent for the store page.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)

        useData(config = configDir(""""LatestVersionCode":"1""""))
        // Clears cached metadata, so the new config with version 1 is read instead of the cached
        // 2.
        ctx.getSharedPreferences("metaData.settings.v2", 0).edit().clear().commit()
        val b = startMain()
        // Once no newer version is offered, the skip count drops back to 0.
        waitFor("count reset") { PreferenceStore.getUpdateSkipTimes(b).skipTimes == 0 }
    }

    @Test
    fun announcementShowsWhenValidAndNotSeenWithinItsInterval() {
        // actionTitle and action pair up by index; repeatTimeInterval is 3600 s, matching the
        // later back-dating by 3601000 ms.
        val ads = JSONObject("""{"title":"问卷","message":"请填写问卷","actionTitle":["以后","不再","去填写"],
            "action":["alert_default","alert_destructive","http://example.com/q"],"repeatTimeInterval":3600,"isValid":false}""")
        useData(config = configDir("", ads.toString()))
        var a = startMain()
        idle(1500)
        // With isValid false nothing shows and no view time is stored.
        assertNull(dialog())
        assertNull(PreferenceStore.getAdsLastViewTime(a))

        useData(config = configDir("", ads.put("isValid", true).toString()))
        a = startMain()
        waitFor("announcement") { "问卷" in dialogTexts() }
        assertTrue(dialogTexts().containsAll(listOf("请填写问卷", "以后", "不再", "去填写")))
        // Showing the announcement records the current time as the last view.
        assertTrue(Date().time - PreferenceStore.getAdsLastViewTime(a)!!.time < 10000)
        button(BUTTON_POSITIVE).performClick()
        idle(200)
        // The positive button is the third action, so its URL is opened.
        assertEquals("http://example.com/q", shadowOf(a).nextStartedActivity.dataString)

        startMain()
        idle(1500)
        // Within an hour of the last view, the announcement stays hidden.
        assertNull(dialog())
        // Back-dating the last view by 3601 s, just past the 3600 s interval, makes it due again.
        PreferenceStore.setAdsLastViewTime(a, Date(Date().time - 3601000))
        startMain()
        waitFor("announcement after its interval") { "问卷" in dialogTexts() }
    }

    @Test
    fun newNoticeOpensTheNoticePageOnceAndCampusMapLoads() {
        // Notices are split on ">" and each one on "@" into date, title and text; LatestNotice 3
        // counts as new on a first start.
        useData(config = configDir(""""LatestNotice":"3","Notice":"2026-03-01@开学通知@三月二日上课>2026-04-01@停电通知@教二楼停电""""))
        val a = startMain()
        waitFor("notice page") { screen(a).any { "停电通知" in it } }
        // A new notice switches to the function tab and opens the page titled 公告.
        assertEquals(R.id.menu_function, a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertEquals("公告", a.title)
        val text = screen(a).joinToString()
        for (s in listOf("开学通知", "2026-03-01", "三月二日上课", "2026-04-01", "教二楼停电")) assertTrue(s, s in text)
        // "试验楼101" resolves to the 试验楼 entry from buildingLocation.json.
        waitFor("campus map") { CampusMap.getGeoLocation("试验楼101") == GeoLocation(39.5, 116.5) }

        val b = startMain()
        idle(1500)
        // The second start stays on the timetable tab, so the notice page opens only once.
        assertEquals(R.id.menu_timetable, b.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun metaDataCacheServesForAnHourAndAFutureTimeCountsAsMissing() {
        useData(config = configDir(""""UpdateInfo":"新""""))
        val meta = ctx.getSharedPreferences("metaData.settings.v2", 0)
        val now = Date().time
        // Seeds the cache with 旧 stamped at `time`, then reads UpdateInfo through MetaDataStore.
        fun cachedAt(time: Long): String {
            meta.edit().putString("UpdateInfo", "旧").putLong("UpdateInfo_UpdatedAt", time).commit()
            return MetaDataStore.getBlocking(ctx, "UpdateInfo", "默认")
        }
        // 59 minutes old is still served; 61 minutes old is fetched again as 新; a stamp one minute
        // in the future counts as missing and is fetched.
        assertEquals("旧", cachedAt(now - 59 * 60000))
        assertEquals("新", cachedAt(now - 61 * 60000))
        assertEquals("新", cachedAt(now + 60000))
        // The fetch rewrites the stamp with the time it happened.
        assertTrue(meta.getLong("UpdateInfo_UpdatedAt", 0) in now..Date().time)
        // A key the config lacks gives the default value.
        assertEquals("默认", MetaDataStore.getBlocking(ctx, "Missing", "默认"))
    }

    @Test
    fun noticeStoreComparesVersionNumbersAndParsesEntries() {
        useData(config = configDir(""""LatestNotice":"10""""))
        assertEquals(listOf<Notice>(), NoticeStore.getBlocking(ctx)) // no notice in the config, none cached
        useData(config = configDir(""""LatestNotice":"10","Notice":"2026-05-01@标题@正文>2026-05-02@标题二@第二段""""))
        val notices = ctx.getSharedPreferences("notice.settings.v2", 0)
        // lastVer 9 against LatestNotice 10 counts as new and 11 does not; as text, "9" would sort
        // after "10", so this shows a numeric comparison.
        notices.edit().putLong("notice.lastVer", 9).commit()
        assertTrue(NoticeStore.hasNewBlocking(ctx))
        notices.edit().putLong("notice.lastVer", 11).commit()
        assertFalse(NoticeStore.hasNewBlocking(ctx))
        // Entries keep config order and become Notice(title, text, date).
        assertEquals(listOf(Notice("标题", "正文", "2026-05-01"), Notice("标题二", "第二段", "2026-05-02")), NoticeStore.getBlocking(ctx))
    }
}
