// Stand-in for Flutter's DartExecutor (io.flutter.embedding.engine.dart): no Dart runs; it holds the engine's messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {}

    class DartEntrypoint {
        companion object {
            @JvmStatic
            fun createDefault() = DartEntrypoint()
        }
    }
}
