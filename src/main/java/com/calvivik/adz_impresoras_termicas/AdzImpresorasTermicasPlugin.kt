/*
 * Receives Flutter method calls on the "adz_impresoras_termicas" channel and hands each one to one
 * of five printer handler objects, chosen by the integer "printerType" argument. The handlers are
 * created with the plugin, but onAttachedToEngine must run first: it registers this class as the
 * call handler and gives four of the handlers the application context. onMethodCall maps the
 * number to the enum, then forwards the call and its Result to the matching handler. Any exception
 * a handler throws becomes an error reply, and unknown or unsupported types are refused with an
 * error.
 */
package com.calvivik.adz_impresoras_termicas

import android.content.Context
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class AdzImpresorasTermicasPlugin : FlutterPlugin, MethodCallHandler {
    

    // Instantiate all printer handlers
    private val zebraPrinter = AdzImpresorasTermicasZebra()
    /**
     * Unlike the other handlers, this one is never given the context in onAttachedToEngine.
     */
    private val brotherTypeBPrinter = AdzImpresorasTermicasBrotherTypeB()
    private val bixolonPrinter = AdzImpresorasTermicasBixolon()
    private val P501Printer = AdzImpresorasTermicasP501()
    private val star = AdzImpresorasTermicasStarPrinter()
    /**
     * Set only in onAttachedToEngine, so reading it before attachment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_context: Context

    // the communication channel between Flutter and Android
    private lateinit var channel: MethodChannel

    // This is called when the plugin is attached to Flutter engine
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "adz_impresoras_termicas")
        channel.setMethodCallHandler(this)
        m_context = binding.applicationContext
        // Pass the context to the printers that need it
        zebraPrinter.initialize(m_context)
        bixolonPrinter.initialize(m_context)
        P501Printer.initialize(m_context)
        star.initialize(m_context) 
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // A missing argument becomes -1, which matches no enum value, so the call ends in the else
        // branch's error.
        val printerType = call.argument<Int>("printerType") ?: -1
        val printerTypeName = ADZImpresorasTermicasSDK.fromValue(printerType)?.name ?: "Unknown"
        
        Log.d("AdzImpresorasPlugin", "Method called: ${call.method}, PrinterType: $printerTypeName")
        
        // For example, printerType 6 resolves to STAR and is forwarded to the star handler.
        when (ADZImpresorasTermicasSDK.fromValue(printerType)) {
            ADZImpresorasTermicasSDK.ZEBRA -> { 
                try {
                    zebraPrinter.onMethodCall(call, result)
                } catch (e: Exception) {
                    // The error reply uses code "ERROR" and the exception message, so Dart
                    // receives a PlatformException instead of an uncaught failure.
                    result.error("ERROR", e.message, null)
                }
            }
            ADZImpresorasTermicasSDK.BROTHER -> { 
                // Value 2 is accepted by the enum but never reaches a handler.
                result.error("ERROR", "Printer type Brother not supported", null)
            }
            ADZImpresorasTermicasSDK.BROTHER_TYPE_B -> { 
                try {
                    brotherTypeBPrinter.onMethodCall(call, result)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }
            ADZImpresorasTermicasSDK.BIXOLON -> { 
                try {
                    bixolonPrinter.onMethodCall(call, result)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }
            ADZImpresorasTermicasSDK.P501 -> {
                try {
                    P501Printer.onMethodCall(call, result)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }
            ADZImpresorasTermicasSDK.STAR -> {
                try {
                    star.onMethodCall(call, result)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }
            else -> result.error("ERROR", "Printer type not supported", null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only unhooks the handler; the channel, the context and the printer objects stay as they
        // are.
        channel.setMethodCallHandler(null)
    }

    // Enum for printer types
    enum class ADZImpresorasTermicasSDK(val value: Int) {
        /**
         * These numbers must match the printerType values sent from Dart, because the routing in
         * onMethodCall depends on them.
         */
        ZEBRA(1),
        BROTHER(2),
        BROTHER_TYPE_B(3),
        BIXOLON(4),
        P501(5),
        STAR(6);

        companion object {
            fun fromValue(value: Int): ADZImpresorasTermicasSDK? {
                // Returns null for any number without an entry, such as 0 or 7.
                return values().firstOrNull { it.value == value }
            }
        }
    }

}
