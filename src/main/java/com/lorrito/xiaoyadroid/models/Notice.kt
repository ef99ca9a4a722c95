/*
 * Renders a notice as HTML, using string-extension helpers that each return a new string.
 */
package com.lorrito.xiaoyadroid.models

data class Notice(
    val title: String,
    val content: String,
    val updatedAt: String
) {

    fun String.appendParagraph(text: String) = this + "${text.replace("\n", "<br>")}<br>"

    fun String.appendTitle(text: String, level: Int = 1) = this + "<h$level>${text}</h$level>"

    fun String.newLine() = this + "<br>"

    /**
     * Example: title T, updatedAt d and content "a\nb" give <h1>T</h1>d<br><br>a<br>b<br><br>.
     */
    val richContent: String
        get() = "".appendTitle(title)
            .appendParagraph(updatedAt)
            .newLine()
            .appendParagraph(content)
            .newLine()

}
