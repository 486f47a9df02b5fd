// Stand-in for the Flutter embedding's MethodChannel (no registry serves io.flutter.*): a named
// channel whose handler receives the Dart side's calls through the engine's BinaryMessenger.
package io.flutter.plugin.common

/**
 * Flutter's MethodChannel can also call Dart through invokeMethod; this one cannot.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one call: exactly one of these is expected. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
