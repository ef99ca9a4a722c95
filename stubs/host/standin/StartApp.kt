// Stand-in for a phone's launcher: starts MainActivity under Robolectric against the stand-in server.
package standin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrito.xiaoyadroid.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StandInServer.start()
        StandInServer.useAsProxy()
        CalendarProviderStandIn.register()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity: Activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Let the main looper (and its clock) run while the start-up calls come back from the stand-in.
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "4").toLong() * 1000
        // The main looper's clock moves only in these 50 ms steps, unlike a device's free-running
        // clock; anything posted to run after the loop ends never runs.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        println("== title: ${activity.title}")
        println("== screen: " + texts(activity.window.decorView).joinToString(" | "))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog: " + texts(it.window!!.decorView).joinToString(" | "))
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is TextView -> listOf(view.text.toString().trim().replace(Regex("\\s*\n\\s*"), " / ")).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
