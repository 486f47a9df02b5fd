/*
 * Adds the three plugins to the engine's plugin registry, each as a new instance, so their
 * channels exist as soon as the engine is set up.
 */
package io.flutter.plugins

import com.calvivik.adz_impresoras_termicas.AdzImpresorasTermicasPlugin
import com.calvivik.xlocal_notifications.XlocalNotificationsPlugin
import com.calvivik.xprint.XPrintPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's plugins with the engine (Flutter's tool would otherwise write this file).
 * The Zebra and Brother handlers are driven by AdzImpresorasTermicasPlugin, not registered.
 */
object GeneratedPluginRegistrant {
    /**
     * JvmStatic lets Java code call registerWith on the object directly.
     */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(AdzImpresorasTermicasPlugin())
        flutterEngine.plugins.add(XlocalNotificationsPlugin())
        flutterEngine.plugins.add(XPrintPlugin())
    }
}
