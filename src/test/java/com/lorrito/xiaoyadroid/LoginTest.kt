package com.lorrito.xiaoyadroid

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorrito.xiaoyadroid.assistants.education.Assistant.LoginState
import com.lorrito.xiaoyadroid.fragments.ExamArrangementFragment
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Clicks the shown row that holds this text; false while there is none. */
class LoginTest : AppTest() {
    /**
     * Read from `student` each time a test instance is built; every test logs in with this pair.
     */
    val user = student.getString("username")
    val pass = student.getString("password")

    /**
     * Setting both fields before the click means the click handler sees the new values, so each
     * test logs in with one call.
     */
    fun LoginActivity.login(u: String, p: String) {
        findViewById<EditText>(R.id.usernameEditText).setText(u)
        findViewById<EditText>(R.id.passwordEditText).setText(p)
        findViewById<View>(R.id.loginButton).performClick()
    }

    /**
     * Selecting the item switches tabs as a user tap would; the rows the tests tap are in that
     * tab.
     */
    fun functionTab(a: MainActivity) { a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_function }

    @Test
    fun emptyFieldTakesFocusWrongPasswordAlertsRightOneReturnsOk() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val prefs = a.getSharedPreferences(LoginActivity.LOGIN_SETTINGS, 0)
        // Focus starts on the password field, so the next assertion shows that the empty username
        // took focus itself.
        a.findViewById<View>(R.id.passwordEditText).requestFocus()
        a.login("", "x")
        assertTrue(a.findViewById<View>(R.id.usernameEditText).hasFocus())
        // With a username but no password, focus moves to the password field instead.
        a.login(user, "")
        assertTrue(a.findViewById<View>(R.id.passwordEditText).hasFocus())
        // Leaves time for a request sent by mistake to land, so the two checks below would catch a
        // login with an empty field.
        idle(300)
        assertFalse(prefs.contains(LoginActivity.SETTINGS_USERNAME))
        assertEquals(LoginState.LOGOUT, app(a).assistant.loginState)

        a.findViewById<EditText>(R.id.passwordEditText).run {
            setText("wrong")
            repeat(2) { onEditorAction(EditorInfo.IME_ACTION_DONE) } // the second while the first runs
        }
        waitFor("server's message") { "您提供的用户名或者密码有误。" in dialogTexts() }
        idle(1000)
        // Exactly one dialog is up, so the second IME action, sent while the first request ran,
        // raised no second alert.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        a.login(user, pass)
        waitFor("finish") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The credentials are stored under both settings keys only after the successful login.
        assertEquals(listOf(user, pass), listOf(LoginActivity.SETTINGS_USERNAME, LoginActivity.SETTINGS_PASSWORD).map { prefs.getString(it, null) })
        assertEquals(0, a.applicationInfo.flags and ApplicationInfo.FLAG_ALLOW_BACKUP) // the saved password stays out of backups
    }

    @Test
    fun savedLoginAtStartShowsNameAndFlutterChannelGetsTheSession() {
        useData(config = configDir("")) // no notice page over the function list
        // Stores credentials so MainActivity can log in on its own at start.
        saveLogin()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        functionTab(c.get())
        waitFor("student's name") { student.getString("name") in screen(c.get()) }
        // The engine cached under "xiaoya" is kept so it can be compared after the recreate.
        val engine = FlutterEngineCache.getInstance().get("xiaoya")
        val a = c.recreate().get() // as on rotation: the running engine is kept, the channel answers the new activity
        assertSame(engine, FlutterEngineCache.getInstance().get("xiaoya"))
        waitFor("login again") { app(a).assistant.loginState == LoginState.LOGIN }
        functionTab(a)
        // Scrolls to the last row so the 评课 row is laid out and can be tapped.
        a.findViewById<RecyclerView>(R.id.list).run { scrollToPosition(adapter!!.itemCount - 1) }
        waitFor("评课 row") { tap(a.window.decorView, "评课") }
        // Builds the FlutterActivity from the intent that the row tap started.
        val f = Robolectric.buildActivity(FlutterActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val cookies = app(a).assistant.cookies
        assertEquals(2, cookies.size) // one from the sign-in service, one from the education system
        // The Flutter page shows three lines: the route, the assistant's cookies joined as "k=v;
        // k=v" in map order, and the username.
        assertEquals(listOf("route: /course-eval\ncookies: " + cookies.map { "${it.key}=${it.value}" }.joinToString("; ") +
            "\nusername: $user"), screen(f))
    }

    @Test
    fun entryNeedingLoginOpensLoginFirstThenItself() {
        // Sets the ever-logged-in flag through a first MainActivity; no credentials are saved in
        // this test.
        PreferenceStore.setEverLoggedIn(startMain(), true)
        val a = startMain()
        functionTab(a)
        waitFor("exam row") { tap(a.window.decorView, "考试安排") }
        // The exam row starts LoginActivity for a result instead of opening the exam page.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, req.intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, req.intent).setup().get()
        login.login(user, pass)
        waitFor("login") { login.isFinishing }
        // Finishing the login alone does not open the exam page; MainActivity acts only on the
        // result.
        assertFalse(a.supportFragmentManager.findFragmentById(R.id.function_container) is ExamArrangementFragment)
        // Delivering RESULT_OK to MainActivity is what opens ExamArrangementFragment.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null)
        waitFor("exam arrangement") { a.supportFragmentManager.findFragmentById(R.id.function_container) is ExamArrangementFragment }
    }
}
