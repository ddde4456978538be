/*
 * Stand-in for the Flutter embedding's method channels, which no registry here serves. The
 * messenger keeps each channel's handler under the channel's name, and invokeMethod plays the Dart
 * side: it hands a call and its result to that handler, as the engine does when Dart calls
 * invokeMethod on the channel, and checks each reply as the engine's standard codec does.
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
     * A channel that has no handler answers notImplemented, as it does for Dart. Replies pass the
     * encoding check of the standard codec on their way back.
     */
    fun invokeMethod(channel: String, call: MethodCall, dart: MethodChannel.Result) {
        val reply = object : MethodChannel.Result {
            override fun success(result: Any?) = dart.success(encodable(result))

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                dart.error(errorCode, errorMessage, encodable(errorDetails))

            override fun notImplemented() = dart.notImplemented()
        }
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}

/**
 * The standard codec writes only these kinds of values and throws on any other, so the reply
 * never reaches Dart.
 */
private fun encodable(value: Any?): Any? = value.also {
    when (value) {
        null, is Boolean, is Number, is String, is ByteArray, is IntArray, is LongArray, is FloatArray, is DoubleArray -> {}
        is List<*> -> value.forEach { encodable(it) }
        is Map<*, *> -> value.forEach { (key, item) -> encodable(key); encodable(item) }
        else -> throw IllegalArgumentException("Unsupported value: $value")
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
