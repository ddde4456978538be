/*
 * Stand-in for the Flutter embedding's FlutterEngine and its DartExecutor, which no registry here
 * serves: the engine carries the one messenger that the Dart side's channel calls come through.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
