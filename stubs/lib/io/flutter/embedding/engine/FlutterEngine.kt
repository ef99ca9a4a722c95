// Stand-in for Flutter's FlutterEngine and FlutterEngineCache (io.flutter.embedding.engine).
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * The context goes unused and nothing starts, unlike Flutter's engine.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

object FlutterEngineCache {
    private val engines = HashMap<String, FlutterEngine>()

    @JvmStatic
    fun getInstance() = this

    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }

    fun get(engineId: String) = engines[engineId]
}
