/*
 * Shows a one-button alert dialog for an Error or an Exception and tracks in isShown whether such
 * a dialog is open. Both overloads set isShown before showing the dialog and clear it when the
 * user taps OK or cancels. The Exception overload replaces known exception types with localized
 * messages.
 */
package com.lorrito.xiaoyadroid.helpers

import android.content.Context
import android.content.DialogInterface
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.exceptions.NeedLoginException
import com.lorrito.xiaoyadroid.exceptions.TooFrequentException
import org.jetbrains.anko.alert

object ExceptionAlertHelper {
    var isShown: Boolean = false

    fun alert(context: Context?, error: Error, title: String? = null, handler: (DialogInterface) -> Unit) {
        // With no context nothing is shown and isShown is left unchanged.
        if (context == null) {
            return
        }

        // toString turns a null message into the text "null".
        val msg = error.message.toString()

        isShown = true
        context.alert(msg, title) {
            positiveButton(android.R.string.ok) {
                // handler runs before isShown is reset, so isShown still reads true while the
                // handler runs.
                handler(it)
                isShown = false
            }

            onCancelled {
                isShown = false
            }
        }.show()
    }

    fun alert(context: Context?, exception: Exception, title: String? = null, handler: (DialogInterface) -> Unit) {
        if (context == null) {
            return
        }

        // NeedLoginException and TooFrequentException show string resources. Any other exception
        // shows its own message, or "null" when it has none.
        val msg = when (exception) {
            is NeedLoginException -> context.getString(R.string.need_login_error)
            is TooFrequentException -> context.getString(R.string.too_frequent_error)
            else -> exception.message.toString()
        }

        isShown = true
        context.alert(msg, title) {
            positiveButton(android.R.string.ok) {
                handler(it)
                isShown = false
            }

            // Cancelling the dialog clears the flag but never calls handler; only the OK button
            // does.
            onCancelled {
                isShown = false
            }
        }.show()
    }
}
