/*
 * Hosts a WebView that opens a URL given in the fragment arguments, can run an injected script
 * after each page and can show a search and play-history options menu. onCreate reads the
 * arguments. onViewCreated configures the WebView and copies the assistant's session cookies into
 * both the CookieManager and a Cookie header string. It defers the actual loadUrl until the first
 * enter animation ends. The title is pushed to the hosting activity while attached and cleared on
 * detach. When checkLogin is set, a student-info fetch runs and any NeedLoginException is handed
 * to the attached OnReLoginListener.
 */
package com.lorrito.xiaoyadroid.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.lorrito.xiaoyadroid.MainActivity
import com.lorrito.xiaoyadroid.MyApp
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.databinding.FragmentBrowserBinding
import com.lorrito.xiaoyadroid.exceptions.NeedLoginException
import com.lorrito.xiaoyadroid.fragments.base.AnimationObservableFragment
import com.lorrito.xiaoyadroid.listeners.OnReLoginListener
import com.lorrito.xiaoyadroid.models.PlayHistory
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import com.lorrito.xiaoyadroid.stores.StatisticsStore
import com.lorrito.xiaoyadroid.views.CustomWebViewChromeClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BrowserFragment : AnimationObservableFragment(), StringListDialogFragment.OnSelectedListener {

    private var url: String? = null
    private var title: String? = null
    /**
     * Evaluated after every finished page, not only the first one; null skips injection entirely.
     */
    private var injectedJs: String? = null
    private var checkLogin: Boolean = false
    private var historyDialog: StringListDialogFragment? = null
    /**
     * Snapshot behind the history dialog; positions reported by onSelected index into this list,
     * so it must keep the order the dialog titles were built from.
     */
    private var playHistoryList: List<PlayHistory> = listOf()

    private var reLoginListener: OnReLoginListener? = null

    /**
     * Only set when the arguments carry a menu id; its presence is what turns the options menu on.
     */
    private var menuId: Int? = null

    private var _binding: FragmentBrowserBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the WebView callbacks below use _binding
     * with safe calls because they can fire after the view is gone.
     */
    private val binding get() = _binding!!

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // onAttach runs before onCreate, so on a first attach title is still null here; onCreate
        // sets it again once the arguments are read.
        mainActivity?.functionTitle = title

        // The host must implement OnReLoginListener, otherwise attaching fails with a
        // RuntimeException.
        if (context is OnReLoginListener) reLoginListener = context else throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        mainActivity?.functionTitle = null

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(ARG_URL)
            title = it.getString(ARG_TITLE)
            injectedJs = it.getString(ARG_INJECTED_JS)
            checkLogin = it.getBoolean(ARG_CHECK_LOGIN, false)

            // containsKey is checked because getInt returns 0 for a missing key, which would
            // otherwise be inflated as a menu resource.
            if (it.containsKey(ARG_MENU_ID)) {
                menuId = it.getInt(ARG_MENU_ID)
                setHasOptionsMenu(true)
            }

            mainActivity?.functionTitle = title
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentBrowserBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = activity!!.application as MyApp
        // Runs on the main dispatcher; only NeedLoginException reaches the listener, and any other
        // failure is dropped without affecting the page load.
        if (checkLogin) {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    app.assistant.fetchStudentInfo()
                } catch (e: NeedLoginException) {
                    reLoginListener?.onReLogin(e)
                } catch (e: Exception) {
                    // other failures are ignored
                }
            }
        }
        binding.webView.clearHistory()
        binding.webView.webChromeClient = CustomWebViewChromeClient(mainActivity as AppCompatActivity, binding.webView, binding.browserContainer)
        // Combined with overview mode and the wide viewport below, the page starts zoomed out to
        // fit its width; pinch zoom stays available without on-screen buttons.
        binding.webView.setInitialScale(1)
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webView.settings.pluginState = WebSettings.PluginState.ON
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.webView.settings.safeBrowsingEnabled = false
        }
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.builtInZoomControls = true
        binding.webView.settings.displayZoomControls = false
        binding.webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        binding.webView.isScrollbarFadingEnabled = false
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true

        binding.webView.webViewClient = object : WebViewClient() {

            // Block tracking requests by answering them with an empty script
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url.toString()
                // Matching is by substring on the whole URL, so a request whose path or query
                // merely contains either word is answered with an empty script too.
                if (url.contains("google") || url.contains("analytics")) {
                    return WebResourceResponse("text/javascript", "utf-8", "".byteInputStream())
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // tel: links open the dialer, and returning true keeps the WebView from trying to
                // load them.
                if (request?.url.toString().startsWith("tel:")) {
                    val intent = Intent(Intent.ACTION_DIAL, request!!.url)
                    startActivity(intent)
                    return true

                } else {

                    val url = request?.url.toString()

                    // Any URL containing this text is swallowed: true means the WebView does not
                    // navigate. All other URLs fall through to false and load normally.
                    if (url.contains("bnulogin")) {
                        return true
                    }

                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                _binding?.progressBar?.visibility = View.GONE
                // The script's result is ignored.
                injectedJs?.let { _binding?.webView?.evaluateJavascript(it) { s -> } }
                // A null URL is reported as an empty string.
                mainActivity?.webViewLoadedUrl(url ?: "")
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                _binding?.progressBar?.visibility = View.VISIBLE
            }

        }
        val cookies = app.assistant.cookies
        var cookiesStr = ""
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)
        // Existing cookies are cleared first, then each pair is set for the fixed host and
        // appended to cookiesStr; for pairs a=1 and b=2 the header becomes "a=1; b=2; ", keeping
        // the trailing separator.
        cookieManager.removeAllCookies(null)
        for ((k, v) in cookies) {
            cookieManager.setCookie("cas.bnu.edu.cn", "$k=$v")
            cookiesStr += "$k=$v; "
        }
        cookieManager.flush()

        // Load the page only once, after the first enter animation has finished
        var first = true
        animationListener = object : AnimationObservableFragment.AnimationListener {
            override fun onAnimationStart() {
            }

            override fun onAnimationEnd() {
                // first is captured by the listener, so later animation ends, such as when
                // returning to this fragment, do not reload the page.
                if (first) {
                    first = false
                    // The Cookie header is sent explicitly so the first request carries the
                    // session regardless of which host the URL points to.
                    url?.let { _binding?.webView?.loadUrl(it, mapOf("Cookie" to cookiesStr)) }
                }
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing drops items added by other fragments before this fragment's own menu is
        // inflated.
        menu.clear()
        if (menuId != null) {
            inflater.inflate(menuId!!, menu)

            activity?.let {
                val searchItem = menu.findItem(R.id.app_bar_search)
                // Assumes the inflated menu contains app_bar_search with a SearchView action view;
                // a menu without it would fail here.
                val searchView = searchItem.actionView as SearchView

                searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        // A null query returns false so the SearchView keeps its default handling;
                        // a real query is recorded in the statistics and passed to the activity.
                        if (query != null) {
                            searchView.context?.let { context -> StatisticsStore.Movie.search(context, query) }
                            mainActivity?.searchMovie(query)
                            return true
                        }
                        return false
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        // Text changes are consumed without action; searching happens only on
                        // submit.
                        return true
                    }

                });
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.play_history -> {
                // History is re-read from preferences on every selection, replacing the list that
                // earlier dialogs indexed into.
                playHistoryList = PreferenceStore.getPlayHistory(activity)
                historyDialog = StringListDialogFragment.newInstance(playHistoryList.map { it.title }, this)
                context?.let { StatisticsStore.Movie.viewHistory(it) }
                historyDialog!!.show(childFragmentManager, "select_history")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSelected(position: Int) {
        // Loads into the current view, so this relies on the binding still existing when the
        // dialog reports a choice.
        binding.webView.loadUrl(playHistoryList[position].url)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param url URL.
         * @return A new instance of fragment BrowserFragment.
         */
        fun newInstance(url: String, title: String, checkLogin: Boolean = false,
                        injectJs: String? = null,
                        menuId: Int? = null ) =
            BrowserFragment().apply {
                // menuId is stored only when non-null, which lets onCreate tell "no menu" apart
                // from a real id via containsKey.
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_TITLE, title)
                    putString(ARG_INJECTED_JS, injectJs)
                    putBoolean(ARG_CHECK_LOGIN, checkLogin)
                    if (menuId != null) {
                        putInt(ARG_MENU_ID, menuId)
                    }
                }
            }

        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"
        private const val ARG_INJECTED_JS = "inject_js"
        private const val ARG_CHECK_LOGIN = "check_login"
        private const val ARG_MENU_ID = "menu_id"
    }
}
