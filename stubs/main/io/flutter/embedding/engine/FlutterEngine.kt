// Stand-in for the Flutter embedding's FlutterEngine. No Dart runs here: the engine holds the
// messenger that the Dart side's calls arrive on and attaches each plugin it is given.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val binaryMessenger = BinaryMessenger()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger))

    /** Detaches every plugin, as the engine does when it is destroyed. */
    fun destroy() = plugins.removeAll()

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val attached = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            // A second plugin of an already added class is attached again; Flutter's engine skips
            // it with a warning.
            attached.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
