/*
 * Holds a notice and renders it as an HTML fragment: getRichContent starts from an empty string
 * and chains String extensions, each appending markup to the text built so far.
 */
package com.lorrito.xiaoyadroid.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Notice(
    val title: String,
    val content: String,
    val updatedAt: Date
) {

    infix fun String.appendParagraph(text: String): String {
        return this + text.replace("\n", "<br>") + "<br>"
    }

    fun String.appendTitle(text: String, level: Int = 1): String {
        return "$this<h$level>$text</h$level>"
    }

    fun String.newLine(): String {
        return this + "<br>"
    }

    fun getRichContent(): String {
        val fmt = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

        // Order gives h1 title, date line, blank line, content, blank line; content "a\nb" becomes
        // "a<br>b<br><br>".
        return "".appendTitle(title).appendParagraph(fmt.format(updatedAt)).newLine().appendParagraph(content).newLine()
    }
}
