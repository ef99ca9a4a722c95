// Stand-in for Anko's alert builder (org.jetbrains.anko): Context.alert over a real android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Unlike Anko's AlertBuilder, which also has negative buttons, items and custom views, this offers
 * only positiveButton and onCancelled.
 */
class AlertBuilder<D : DialogInterface>(context: Context) {
    val builder = AlertDialog.Builder(context)

    fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        builder.setOnCancelListener { handler(it) }
    }

    @Suppress("UNCHECKED_CAST")
    fun show(): D = builder.show() as D
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null) =
    AlertBuilder<DialogInterface>(this).apply {
        builder.setMessage(message).setTitle(title)
        init?.invoke(this)
    }

fun Context.alert(message: Int, title: Int? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null) =
    alert(getText(message), title?.let { getText(it) }, init)
