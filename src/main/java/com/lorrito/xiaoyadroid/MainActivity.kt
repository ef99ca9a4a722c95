/*
 * MainActivity hosts a two-page screen, the timetable and a function container, in a ViewPager
 * that only the bottom bar can switch. onCreate applies the saved skin, reuses or starts a cached
 * Flutter engine, builds the UI and launches main-thread coroutines for the campus map, updates,
 * notices, ads and auto-login. Pages inside the function container go through navigateToFragment,
 * which pushes onto the back stack; both the bottom bar and the back-stack listener call
 * updateActionbar to keep the title and up arrow in sync. Login-gated navigation parks its target
 * fragment, opens LoginActivity and finishes in onActivityResult, while a Flutter method channel
 * serves the route, cookies and username.
 */
package com.lorrito.xiaoyadroid

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import com.lorrito.xiaoyadroid.adapters.BottomBarAdapter
import com.lorrito.xiaoyadroid.assistants.education.Assistant
import com.lorrito.xiaoyadroid.databinding.ActivityMainBinding
import com.lorrito.xiaoyadroid.fragments.FunctionContainerFragment
import com.lorrito.xiaoyadroid.fragments.FunctionFragment
import com.lorrito.xiaoyadroid.fragments.NoticeFragment
import com.lorrito.xiaoyadroid.fragments.TimetableFragment
import com.lorrito.xiaoyadroid.helpers.CampusMap
import com.lorrito.xiaoyadroid.helpers.ExceptionAlertHelper
import com.lorrito.xiaoyadroid.helpers.FlavorEnv
import com.lorrito.xiaoyadroid.helpers.SkinNameHelper
import com.lorrito.xiaoyadroid.listeners.OnReLoginListener
import com.lorrito.xiaoyadroid.models.PlayHistory
import com.lorrito.xiaoyadroid.stores.AdsStore
import com.lorrito.xiaoyadroid.stores.MetaDataStore
import com.lorrito.xiaoyadroid.stores.NoticeStore
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import com.lorrito.xiaoyadroid.stores.StatisticsStore
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Seconds
import org.json.JSONObject

/**
 * Acts as the listener for the function and timetable lists and for the assistant's re-login,
 * rate-limit and network-error callbacks.
 */
class MainActivity : AppCompatActivity(),
    FunctionFragment.OnListFragmentInteractionListener,
    TimetableFragment.OnListFragmentInteractionListener,
    OnReLoginListener {

    /**
     * The Dart side must open its MethodChannel under this same name, or its calls get no answer.
     */
    val CHANNEL = "com.lorrito.xiaoyadroid/token"

    private lateinit var binding: ActivityMainBinding

    private lateinit var app: MyApp

    /**
     * Both pages are kept so that onSaveInstanceState can register them and initUI can pick up the
     * instances the FragmentManager restores instead of making duplicates.
     */
    private var timetableFragment: TimetableFragment? = null
    private var functionContainerFragment: FunctionContainerFragment? = null

    /**
     * The keys "T" and "F" must match the ones initUI passes to getFragment; a page that was never
     * created is simply not saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        timetableFragment?.let {
            supportFragmentManager.putFragment(outState, "T", it)
        }

        functionContainerFragment?.let {
            supportFragmentManager.putFragment(outState, "F", it)
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * The engine is cached under "xiaoya", so every later instance of this activity shares one
     * running Dart entrypoint; flutterEngine is set before either return.
     */
    private fun initFlutter() {
        // A recreated activity takes the engine that is already cached and running
        FlutterEngineCache.getInstance().get("xiaoya")?.let { flutterEngine = it; return }
        flutterEngine = FlutterEngine(this)
        flutterEngine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
        )
        FlutterEngineCache
                .getInstance()
                .put("xiaoya", flutterEngine)
    }

    private fun initFlutterMethodChannel() {
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // The handler answers three method names; any other name gets notImplemented.
        val channel = MethodChannel(messenger, CHANNEL)
        channel.setMethodCallHandler {
            call, result ->
            when (call.method) {
                "getRoute" -> result.success(app.route)
                "getCookies" -> {
                    val cookies = app.assistant.cookies
                    // Builds a Cookie-style header, skipping empty values; for example {a=1, b=,
                    // c=3} becomes "a=1; c=3".
                    val str = cookies
                            .filterValues { it.isNotEmpty() }
                            .map { "${it.key}=${it.value}" }
                            .joinToString("; ")
                    result.success(str)
                }
                "getUsername" -> {
                    result.success(app.assistant.username)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and before the layout is inflated, or the
        // skin's attributes are not applied.
        loadSkin()
        super.onCreate(savedInstanceState)

        initFlutter()


        // app must be assigned before autoLogin runs and before the channel handler can be called,
        // since both read app.assistant.
        app = application as MyApp

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The map loads in the background; nothing here waits for it to finish.
        GlobalScope.launch(Dispatchers.Main) {
            CampusMap.load()
        }

        checkForUpdates()
        // initUI must run after setContentView because it reads views from binding.
        initUI(savedInstanceState)

        autoLogin()

        checkForNewNotice()
        checkAds()

        // Runs after initFlutter, because the channel reads flutterEngine, which stays
        // uninitialised until then.
        initFlutterMethodChannel()
    }

    private fun loadSkin() {
        val skinName = PreferenceStore.getSkinSettings(this)
        // Statistics get the default skin name with a "(默认)" suffix when nothing is saved.
        StatisticsStore.Skin.startWithSkin(this, skinName ?: "${SkinNameHelper.defaultSkinName} (默认)")
        // Both a null name and a name missing from the map fall back to the default theme id.
        setTheme(SkinNameHelper.skinNameToId[skinName] ?: SkinNameHelper.defaultSkinId)
    }

    private fun checkForNewNotice() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Any IO or runtime failure below is swallowed, so the user just stays on the
                // current page.
                val hasNewNotice = NoticeStore.hasNew(this@MainActivity)
                if (!hasNewNotice) return@launch

                delay(300)

                // Enter Notice Page
                binding.navigation.selectedItemId = R.id.menu_function
                navigateToFragment(NoticeFragment())

            } catch (_: IOException) {
            } catch (_: RuntimeException) {
            }
        }
    }

    private fun checkAds() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val ads = AdsStore.readAdsJson() ?: return@launch

                // Internal builds show ads even when they are invalid and ignore the time limit
                // below.
                if (!FlavorEnv.isInternal() && !ads.isValid) {
                    return@launch
                }
                // check if too frequent
                val lastViewTime = PreferenceStore.getAdsLastViewTime(this@MainActivity)
                if (!FlavorEnv.isInternal() && lastViewTime != null) {
                    val dt = DateTime(lastViewTime)
                    val secondBetween = Seconds.secondsBetween(dt, DateTime())
                    // For example, with a view 100 seconds ago and a repeatTimeInterval of 3600,
                    // the dialog is skipped.
                    if (secondBetween.seconds < ads.repeatTimeInterval) {
                        return@launch
                    }
                }

                // The view time is saved before the dialog is shown, so a dismissed ad still
                // starts the interval.
                PreferenceStore.setAdsLastViewTime(this@MainActivity, Date())

                // show ads
                val dialog = AlertDialog.Builder(this@MainActivity).apply {
                    setTitle(ads.title)
                    setMessage(ads.message)

                    // Only internal builds can be cancelled
                    if (!FlavorEnv.isInternal()) {
                        // A non-cancelable dialog ignores back presses and outside taps, so only
                        // its buttons close it.
                        setCancelable(false)
                    }

                    // Each action is paired with the title at the same index in actionTitle; the
                    // Builder keeps one button per slot, so a later action of the same kind
                    // replaces an earlier one.
                    ads.action.forEachIndexed { i, click ->
                        val title = ads.actionTitle[i]

                        when (click) {
                            "demand_help" -> {
                                // Do not add callback
                            }
                            "alert_default" -> {
                                setNegativeButton(title) { dialog, _ ->
                                    StatisticsStore.Ads.dismiss(this@MainActivity)
                                    dialog.dismiss()
                                }
                            }
                            "alert_destructive" -> {
                                setNeutralButton(title) { dialog, _ ->
                                    StatisticsStore.Ads.dismiss(this@MainActivity)
                                    dialog.dismiss()
                                }
                            }
                            else -> {
                                // Any action that is not a known keyword is treated as a URL and
                                // opened with ACTION_VIEW.
                                setPositiveButton(title) { dialog, _ ->
                                    StatisticsStore.Ads.viewAds(this@MainActivity)
                                    Intent(Intent.ACTION_VIEW).let {
                                        it.data = Uri.parse(click)
                                        startActivity(it)
                                    }

                                    dialog.dismiss()
                                }
                            }
                        }
                    }

                }.create()
                dialog.show()
            } catch (_: IOException) {
            } catch (_: RuntimeException) {
            }
        }
    }

    private fun checkForUpdates() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The defaults mean that missing metadata gives a latest version of 0, so no
                // prompt appears.
                val latestVersionCode = MetaDataStore.get(this@MainActivity, MetaDataStore.LatestVersionCode, "0").toLong()
                val skipUpdateTimes = MetaDataStore.get(this@MainActivity, MetaDataStore.SkipUpdateTimes, "0").toInt()
                val updateInfo = MetaDataStore.get(this@MainActivity, MetaDataStore.UpdateInfo, "请更新")

                // longVersionCode exists only from API 28 (P). Older devices use the int versionCode.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    packageManager.getPackageInfo(packageName, 0).longVersionCode
                else
                    packageManager.getPackageInfo(packageName, 0).versionCode.toLong()

                if (versionCode < latestVersionCode) {
                    val update = PreferenceStore.getUpdateSkipTimes(this@MainActivity)
                    val dialog = AlertDialog.Builder(this@MainActivity)

                    // Once skips reach the server limit the dialog loses its skip button; for
                    // example, a limit of 3 with 3 recorded skips forces the update, and a limit
                    // of 0 forces it at once.
                    if (update.skipTimes >= skipUpdateTimes) {
                        dialog.setTitle(R.string.update_tip_title_must_update)
                        dialog.setMessage(updateInfo)
                        dialog.setCancelable(false)
                    } else {
                        dialog.setTitle(R.string.update_tip_title)
                        dialog.setMessage(updateInfo)
                        dialog.setCancelable(false)
                        dialog.setNegativeButton(R.string.skip) { d, _ ->
                            d.dismiss()
                        }
                    }
                    // Records that the update button closed the dialog, so the dismiss listener
                    // does not count it as a skip.
                    var updating = false
                    dialog.setPositiveButton(R.string.update) { _, _ ->
                        updating = true
                        StatisticsStore.Update.update(this@MainActivity)
                        Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse("https://www.coolapk.com/apk/208356")
                        }.also {
                            startActivity(it)
                            // The activity finishes after opening the store page, so the outdated
                            // build is not left running.
                            finish()
                        }
                    }
                    dialog.setOnDismissListener {
                        // The update button dismisses the dialog too, but is no skip
                        if (updating) return@setOnDismissListener
                        StatisticsStore.Update.skip(this@MainActivity)
                        // Count a skip only if at least 1 day passed since the last one
                        val lastSkipDateTime = DateTime.parse(update.skipDateTime)
                        val daysSinceLastSkip = Days.daysBetween(lastSkipDateTime, DateTime.now())
                        if (daysSinceLastSkip.days >= 1) {
                            // At most one skip is counted per day; two skips on the same day raise
                            // the count by only one.
                            PreferenceStore.setUpdateSkipTimes(this@MainActivity, update.skipTimes + 1)
                        }
                    }
                    dialog.create().show()
                } else {
                    // An up-to-date install resets the skip count, so a future update starts with
                    // the full allowance of skips.
                    PreferenceStore.setUpdateSkipTimes(this@MainActivity, 0)
                }

            } catch (e: IOException) {
                // Update-check failures are shown to the user as an alert, unlike the notice and
                // ad checks.
                ExceptionAlertHelper.alert(this@MainActivity, e) {}
            } catch (e: RuntimeException) {
                ExceptionAlertHelper.alert(this@MainActivity, e) {}
            }
        }
    }

    private fun initUI(savedInstanceState: Bundle?) {
        setSupportActionBar(binding.toolbar)
        val backDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_left, theme)!!.also {
            val tv = TypedValue()
            theme.resolveAttribute(R.attr.colorBackButton, tv, true)
            val backButtonColor = tv.data

            // SRC_IN tints the back arrow with the skin's colorBackButton, so it follows the
            // active theme.
            it.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(backButtonColor, BlendModeCompat.SRC_IN)
        }
        supportActionBar?.setHomeAsUpIndicator(backDrawable)

        if (savedInstanceState != null) {
            // If a key is missing from the saved state, a fresh fragment takes its place.
            timetableFragment = supportFragmentManager.getFragment(savedInstanceState, "T") as TimetableFragment? ?: TimetableFragment()
            functionContainerFragment = supportFragmentManager.getFragment(savedInstanceState, "F") as FunctionContainerFragment? ?: FunctionContainerFragment()
        } else {
            timetableFragment = TimetableFragment()
            functionContainerFragment = FunctionContainerFragment()
        }

        // The page order here, 0 for the timetable and 1 for the function container, is the order
        // updateActionbar and the navigation listener rely on.
        binding.viewPager.adapter = BottomBarAdapter(supportFragmentManager).also {
            it.addFragment(timetableFragment!!)
            it.addFragment(functionContainerFragment!!)
        }
        // Swiping is turned off, so the bottom bar is the only way to change page.
        binding.viewPager.pagingEnabled = false

        binding.navigation.setOnNavigationItemSelectedListener { item ->

            when (item.itemId) {
                R.id.menu_timetable -> {
                    binding.viewPager.setCurrentItem(0)
                }
                R.id.menu_function -> {
                    binding.viewPager.setCurrentItem(1)
                }
            }
            updateActionbar()
            // Returning true tells the bottom bar to show the item as selected.
            true
        }

        supportFragmentManager.addOnBackStackChangedListener {
            updateActionbar()
        }

        // Pop back stack
        val count = supportFragmentManager.backStackEntryCount
        // Queues pops for the entries on the back stack, so the function page starts from its root
        // fragment.
        for (i in 0..count) {
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * Fragments set this to change the title; it is only shown while page 1 is current.
     */
    var functionTitle: String? = null
        set(value) {
            field = value
            updateActionbar()
        }

    private fun updateActionbar() {
        val page = binding.viewPager.currentItem

        // On the timetable the fragment is marked active and reloads the current week from local
        // data, and the up arrow is hidden.
        if (page == 0) {
            timetableFragment?.isActive = true
            timetableFragment?.loadCurrentWeekLocally()
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        } else if (page == 1) {
            timetableFragment?.isActive = false
            title = functionTitle ?: "北师小鸦 2"
            // The up arrow appears only when a function sub-page sits on the back stack.
            supportActionBar?.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
        }
        // Asks for the options menu to be rebuilt so it matches the page shown now.
        invalidateOptionsMenu()
    }

    private fun autoLogin() {
        val pref = getSharedPreferences(LoginActivity.LOGIN_SETTINGS, MODE_PRIVATE)

        val username = pref.getString(LoginActivity.SETTINGS_USERNAME, "")
        val password = pref.getString(LoginActivity.SETTINGS_PASSWORD, "")
        // Login is tried only when both a username and a password are stored and neither is empty.
        if (username != null && password != null && username != "" && password != "") {
            app.assistant.username = username
            app.assistant.password = password
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // A failed login is only printed; the user sees no alert from here.
                    app.assistant.login()

                    // Login successful | Indicate that we have ever logged in.
                    PreferenceStore.setEverLoggedIn(this@MainActivity, true)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    companion object {
        /**
         * Request code that onActivityResult checks to recognise the result from LoginActivity.
         */
        const val LOGIN_RESULT = 1
    }

    /**
     * The target of a navigation that is waiting for login; onActivityResult opens it after a
     * successful login.
     */
    private var fragmentWatingForLogin: Fragment? = null

    override fun onReLogin(e: Exception) {
        // The flag keeps overlapping failures from starting a second re-login, and the other
        // callbacks stay quiet while it is set.
        if (reLogining) {
            return
        }
        reLogining = true

        ExceptionAlertHelper.alert(this@MainActivity, e) {}
        // If a login is already under way, only the alert is shown and the state is left alone.
        if (app.assistant.loginState == Assistant.LoginState.LOGINING) {
            reLogining = false
            return
        }

        // Reset login state to force login
        app.assistant.reset()

        // Pop back stack
        val count = supportFragmentManager.backStackEntryCount
        for (i in 0..count) {
            supportFragmentManager.popBackStack()
        }

        autoLogin()

        // The flag is cleared once autoLogin has launched its coroutine, not when that login
        // finishes.
        reLogining = false
    }

    /**
     * Volatile makes writes to the flag visible to callbacks on other threads.
     */
    @Volatile
    var reLogining = false

    override fun onTooFrequent(e: Exception) {
        if (reLogining) {
            return
        }

        ExceptionAlertHelper.alert(this@MainActivity, e) {}
    }

    override fun onNetworkError(e: Exception) {
        if (reLogining) {
            return
        }

        ExceptionAlertHelper.alert(this@MainActivity, e) {}
    }

    override fun onNavigateToFragment(isNeedLogin: Boolean, fragment: Fragment?): Boolean {
        // Returns true when navigation is put off until login, and false when it happened at once
        // or there was nothing to show.
        if (isNeedLogin) {
            if (app.assistant.loginState != Assistant.LoginState.LOGIN) {
                fragmentWatingForLogin = fragment
                startActivityForResult(Intent(this@MainActivity, LoginActivity::class.java), LOGIN_RESULT)
                // Will navigate to this fragment after login successful
                return true
            }
        }

        // A direct navigation drops any target still waiting for login.
        fragmentWatingForLogin = null
        if (fragment != null) {
            navigateToFragment(fragment)
        }
        return false
    }

    /**
     * The four animations are enter, exit, pop-enter and pop-exit; commitAllowingStateLoss lets
     * this run from coroutines and result callbacks after state is saved, though such a change can
     * be lost if the activity is restored.
     */
    private fun navigateToFragment(fragment: Fragment) {
        supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left,
                        R.anim.slide_in_from_left,
                        R.anim.slide_out_to_right)
                .replace(R.id.function_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == LOGIN_RESULT && resultCode == RESULT_OK) {
            // Login successful
            if (fragmentWatingForLogin != null) {
                // Go to the fragment
                Handler(Looper.getMainLooper()).post {
                    navigateToFragment(fragmentWatingForLogin!!)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // The toolbar's up arrow calls the base back handler, so it pops the fragment stack
            // without stepping back through WebView history.
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Set in initFlutter; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var flutterEngine: FlutterEngine

    /**
     * Fills the first element with class search-query and submits the form with id search; when no
     * WebView is on screen nothing happens.
     */
    fun searchMovie(query: String) {
        // Quote the query as a JS string literal
        findViewById<WebView>(R.id.webView)?.evaluateJavascript("document.getElementsByClassName('search-query')[0].value = ${JSONObject.quote(query)}; " +
                "document.getElementById('search').submit();") {}
    }

    fun webViewLoadedUrl(url: String) {
        val webView = findViewById<WebView>(R.id.webView)

        // 匹配播放地址
        if (url.contains("532movie.bnu.edu.cn/player/")) {

            // Only player pages are handled; the callback gets the page's innerHTML as a
            // JSON-encoded string, so the wrapping quotes are stripped below.
            webView.evaluateJavascript("document.getElementById('playing').innerHTML") {
                // 获取视频名
                var title = it.replace("\"", "")
                        .replace("“", "")
                        .replace("”", "")
                        .trim()

                // The prefix is five characters, so "正在播放：Name" becomes "Name" before it is saved
                // as play history.
                if (title.startsWith("正在播放：")) {
                    title = title.substring(5)
                }

                PreferenceStore.addPlayHistory(this, PlayHistory(title, url))
            }

        }
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView?>(R.id.webView)
        // WebView history is stepped back through first, and the activity's own back handling runs
        // only when none is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
