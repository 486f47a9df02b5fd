// Stand-in for the Flutter embedding's BinaryMessenger, where the Dart side's calls arrive. The
// real one carries encoded messages; this one hands a MethodCall sent on a channel name to the
// handler that the MethodChannel of that name set, on the calling thread.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends one call from the Dart side; the reply comes back through result. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: Exception) {
            result.error("error", e.message, null)
        }
    }
}
