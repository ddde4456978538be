/*
 * Stand-in for the Flutter embedding's method channels, which no registry here serves. The
 * messenger keeps each channel's handler under the channel's name, and invokeMethod plays the Dart
 * side: it hands a call and its result to that handler, as the engine does when Dart calls
 * invokeMethod on the channel.
 */
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * A channel that has no handler answers notImplemented, as it does for Dart.
     */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
