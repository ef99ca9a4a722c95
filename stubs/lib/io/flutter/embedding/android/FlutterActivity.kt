// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android): asks the app over its channel, as the Dart side would, and shows the answers.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val messenger = FlutterEngineCache.getInstance().get(intent.getStringExtra(EXTRA_ENGINE_ID)!!)!!.dartExecutor.binaryMessenger
        // Instead of running the cached engine's Dart UI, this sends three fixed calls and keeps
        // only answers given before send returns; a later answer leaves an empty line.
        val lines = listOf("getRoute", "getCookies", "getUsername").map { method ->
            var line = ""
            val label = method.removePrefix("get").lowercase()
            messenger.send(CHANNEL, MethodCall(method, null), object : MethodChannel.Result {
                override fun success(result: Any?) { line = "$label: $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { line = "$label: error $errorCode $errorMessage" }
                override fun notImplemented() { line = "$label: not implemented" }
            })
            line
        }
        setContentView(TextView(this).apply { text = lines.joinToString("\n") })
    }

    class CachedEngineIntentBuilder(private val engineId: String) {
        fun build(context: Context) = Intent(context, FlutterActivity::class.java).putExtra(EXTRA_ENGINE_ID, engineId)
    }

    companion object {
        private const val EXTRA_ENGINE_ID = "cached_engine_id"
        // The channel the app's Dart code calls.
        private const val CHANNEL = "com.lorrito.xiaoyadroid/token"

        @JvmStatic
        fun withCachedEngine(engineId: String) = CachedEngineIntentBuilder(engineId)
    }
}
