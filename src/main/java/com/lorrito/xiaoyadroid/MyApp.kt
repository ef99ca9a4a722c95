/*
 * Holds one application-wide Assistant and a mutable route string starting at "/".
 */
package com.lorrito.xiaoyadroid

import android.app.Application
import com.lorrito.xiaoyadroid.assistants.education.Assistant

class MyApp : Application() {
    val assistant = Assistant()

    var route: String = "/"
}
