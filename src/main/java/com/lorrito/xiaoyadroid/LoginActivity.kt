/*
 * Shows a login screen with a looping crow animation, fills in the credentials saved in private
 * shared preferences, and signs in through the application's assistant. A login can start
 * automatically at startup, from the button or from the keyboard's Done action, and every path
 * goes through login(). That method checks the fields, saves them, then runs the assistant's login
 * in a coroutine on the main dispatcher. While it runs, the button is hidden, the progress bar
 * shown and back navigation blocked, and the finally block restores all three. onCreate must set
 * binding and app before initUI, because initUI may call login() at once.
 */
package com.lorrito.xiaoyadroid

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.graphics.drawable.AnimationDrawable

import androidx.appcompat.app.AppCompatActivity

import com.lorrito.xiaoyadroid.databinding.ActivityLoginBinding
import com.lorrito.xiaoyadroid.exceptions.LoginException
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import com.lorrito.xiaoyadroid.stores.StatisticsStore

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.alert
import org.jsoup.UncheckedIOException

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Set in onCreate; login() writes the credentials into its assistant and then calls its login.
     */
    private lateinit var app: MyApp

    private fun initUI() {
        // The cast only holds while crow_animation is a frame animation drawable.
        binding.crow.setBackgroundResource(R.drawable.crow_animation)
        (binding.crow.background as AnimationDrawable).start()
        val crowFly = AnimationUtils.loadAnimation(this, R.anim.crow_fly)
        val crowRotate = AnimationUtils.loadAnimation(this, R.anim.crow_rotate)
        // Restart both animations each time the rotation ends
        crowRotate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                binding.crow.startAnimation(crowRotate)
                binding.crowLayout.startAnimation(crowFly)
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        binding.crow.startAnimation(crowRotate)
        binding.crowLayout.startAnimation(crowFly)

        // Same file and keys that login() writes; "" is the default when nothing was saved.
        val sp = getSharedPreferences(LOGIN_SETTINGS, MODE_PRIVATE)
        val savedUsername = sp.getString(SETTINGS_USERNAME, "")
        val savedPassword = sp.getString(SETTINGS_PASSWORD, "")

        binding.usernameEditText.setText(savedUsername)
        binding.passwordEditText.setText(savedPassword)

        // Log in automatically when credentials were saved before
        if (savedUsername != "" && savedPassword != "") {
            login()
        }

        binding.loginButton.setOnClickListener {
            login()
        }

        // Returning true consumes Done; other actions return false and keep their default
        // handling.
        binding.passwordEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The hidden button tells that a login is running
                if (binding.loginButton.visibility == View.VISIBLE) login()
                true
            } else {
                false
            }
        }
    }

    // Back navigation is blocked while a login is in progress
    private var shouldBack = true

    /**
     * When shouldBack is false the press is ignored.
     */
    override fun onBackPressed() {
        if (shouldBack) {
            super.onBackPressed()
        }
    }

    private fun login() {
        val username = binding.usernameEditText.text.toString()
        val password = binding.passwordEditText.text.toString()
        // Username is checked first, so with both fields empty the focus goes to the username
        // field.
        if (username == "") {
            binding.usernameEditText.requestFocus()
            return
        }
        if (password == "") {
            binding.passwordEditText.requestFocus()
            return
        }

        // Saved before the request, so credentials from a failed attempt are also kept and trigger
        // auto-login on the next start.
        val editor = getSharedPreferences(LOGIN_SETTINGS, MODE_PRIVATE).edit()
        editor.putString(SETTINGS_USERNAME, username)
        editor.putString(SETTINGS_PASSWORD, password)
        editor.apply()

        // The hidden button is also the signal the Done handler checks.
        binding.loginButton.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE

        app.assistant.username = username
        app.assistant.password = password

        // On the main dispatcher, the view changes in catch and finally run on the UI thread;
        // GlobalScope ties the job to no lifecycle.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                shouldBack = false

                app.assistant.login()

                PreferenceStore.setEverLoggedIn(this@LoginActivity, true)
                StatisticsStore.Login.succ(this@LoginActivity)

                // Reports success to the caller that started this activity for a result, then
                // closes the screen.
                setResult(Activity.RESULT_OK)
                finish()
            } catch (e: LoginException) {
                StatisticsStore.Login.fail(this@LoginActivity, e.localizedMessage)
                // Anko takes the message first and the title second, so the exception text becomes
                // the title here.
                alert(getString(R.string.error_solutions), e.message ?: getString(R.string.login_error)) {
                    positiveButton(android.R.string.ok) {}
                }.show()
            } catch (e: IOException) {
                StatisticsStore.Login.fail(this@LoginActivity, e.localizedMessage)

                alert("${e.message ?: getString(R.string.unknown_error)}\n\n${getString(R.string.error_solutions)}",
                    getString(R.string.network_error)) {
                    positiveButton(android.R.string.ok) {}
                }.show()
            } catch (e: UncheckedIOException) {
                StatisticsStore.Login.fail(this@LoginActivity, e.localizedMessage)
                
                alert("${e.message ?: getString(R.string.unknown_error)}\n\n${getString(R.string.error_solutions)}",
                    getString(R.string.network_error)) {
                    positiveButton(android.R.string.ok) {}
                }.show()
            } finally {
                // Also runs on success, just before the finished activity goes away.
                binding.loginButton.visibility = View.VISIBLE
                binding.progressBar.visibility = View.GONE

                shouldBack = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        app = application as MyApp

        initUI()
    }

    companion object {
        /**
         * Keys shared by initUI and login().
         */
        const val LOGIN_SETTINGS = "login.settings"
        const val SETTINGS_USERNAME = "login.username"
        const val SETTINGS_PASSWORD = "login.password"
    }
}
