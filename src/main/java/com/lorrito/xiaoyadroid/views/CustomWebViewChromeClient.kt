/*
 * Plays WebView content fullscreen by swapping the WebView for a separate container that holds the
 * view the page supplies. onShowCustomView switches the activity to landscape immersive mode and
 * shows the container. onHideCustomView reverses that, notifies the page through the stored
 * callback and empties the container, so the two calls are expected to alternate.
 */
package com.lorrito.xiaoyadroid.views

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorrito.xiaoyadroid.R

/**
 * 全屏播放WebView视频的Client
 */
class CustomWebViewChromeClient(val activity: AppCompatActivity,
                                val webView: WebView,
                                val container: FrameLayout
) : WebChromeClient() {

    /**
     * Set on show and used on hide to tell WebView the custom view is gone.
     */
    var callback: CustomViewCallback? = null

    private fun enterFullScreen() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity.supportActionBar?.hide()
        // Assumes the activity's layout has a navigation view with this id; without one this line
        // throws.
        activity.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun exitFullScreen() {
        // Forces portrait rather than the orientation in use before show, and replaces all system
        // UI flags at once.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity.supportActionBar?.show()
        activity.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * 全屏播放配置
     */
    override fun onShowCustomView(view: View?, customViewCallback: CustomViewCallback?) {
        enterFullScreen()
        webView.visibility = View.GONE

        callback = customViewCallback
        container.visibility = View.VISIBLE
        container.addView(view)
        super.onShowCustomView(view, customViewCallback)
    }

    override fun onHideCustomView() {
        exitFullScreen()
        callback?.onCustomViewHidden()

        webView.visibility = View.VISIBLE
        // Emptying the container stops the next show from stacking onto the old view.
        container.removeAllViews()
        container.visibility = View.GONE
        super.onHideCustomView()
    }
}
