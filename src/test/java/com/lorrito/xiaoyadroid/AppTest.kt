package com.lorrito.xiaoyadroid

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.CalendarProviderStandIn
import standin.StandInServer

/**
 * Base of the screen tests: the stand-in server as the app's proxy, the calendar stand-in, and
 * helpers that let the main looper run until the app's background calls have come back.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val sample = JSONObject(File("stubs/data.json").readText())
    val student = sample.getJSONArray("students").getJSONObject(0)
    private val crashes = mutableListOf<Throwable>()

    @Before
    fun startStandIn() {
        // What would end the app on a phone: an exception that no code catches, on any thread
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        System.clearProperty("standin.data")
        System.clearProperty("standin.config")
        StandInServer.start()
        StandInServer.useAsProxy()
        StandInServer.minIntervalMs = 0
        CalendarProviderStandIn.register()
    }

    @After
    fun settle() {
        idle(300)
        synchronized(crashes) { crashes.firstOrNull() }?.let { throw AssertionError("the app crashed", it) }
    }

    /** Restarts the stand-in on the given data and config folder (null keeps the sample). */
    fun useData(data: JSONObject? = null, config: File? = null) {
        data?.let { System.setProperty("standin.data", File.createTempFile("data", ".json").apply { writeText(it.toString()) }.path) }
        config?.let { System.setProperty("standin.config", it.path) }
        StandInServer.start()
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    fun waitFor(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Saves credentials as LoginActivity does, so that the next start logs in by itself. */
    fun saveLogin(username: String = student.getString("username"), password: String = student.getString("password")) {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(LoginActivity.LOGIN_SETTINGS, 0).edit()
            .putString(LoginActivity.SETTINGS_USERNAME, username)
            .putString(LoginActivity.SETTINGS_PASSWORD, password).commit()
    }

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun app(activity: Activity) = activity.application as MyApp

    /** The visible texts under a view, in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    fun screen(activity: Activity) = texts(activity.window.decorView)

    fun find(v: View, text: String): TextView? = if (v is TextView && v.isShown && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    /** Clicks the shown row holding this text; false while there is none. */
    fun tap(v: View?, text: String) = v?.let { find(it, text) }
        ?.let { generateSequence<View>(it) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() } == true

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogTexts() = dialog()?.let { texts(it.window!!.decorView) } ?: listOf()
}
