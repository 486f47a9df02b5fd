// Stand-in for the Flutter embedding's MethodCall: a method name and its arguments, a map from
// argument name to value as the Dart side sends them.
package io.flutter.plugin.common

/**
 * Flutter's argument() throws ClassCastException for non-map arguments.
 */
class MethodCall(val method: String, val arguments: Any?) {

    /** The argument of that name, or null when the arguments are no map or do not hold it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
