/*
 * Exposes the "xlocal_notifications" method channel, through which Dart code can ask for the
 * Android release string or post a local notification. onAttachedToEngine must run first: it
 * creates the channel, routes incoming calls to onMethodCall and stores the application context
 * that showNotification needs later. showNotification registers a high-importance channel on
 * Android 8 and up, builds the notification with an icon looked up by resource name, posts it and
 * replies with null. onDetachedFromEngine removes the handler again.
 */
package com.calvivik.xlocal_notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class XlocalNotificationsPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Set in onAttachedToEngine; because it is lateinit, reading it before attach throws.
     */
    private lateinit var m_context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
                MethodChannel(
                        flutterPluginBinding.binaryMessenger,
                        "xlocal_notifications"
                )
        channel.setMethodCallHandler(this)
        m_context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "showNotification") {
            // The !! means a missing or null argument throws a NullPointerException inside the
            // handler instead of sending a reply through result.
            val id = call.argument<String>("id")!!
            val title = call.argument<String>("title")!!
            val body = call.argument<String>("body")!!
            showNotification(result, id, title, body)
        } else {
            result.notImplemented()
        }
    }

    private fun showNotification(
            result: Result,
            id: String,
            title: String,
            body: String
    ) {
        //Notfication channel (required for SDK 26+)
        val channel_id = "local_notifications"
        // Notification channels exist only from API 26. Calling createNotificationChannel with the
        // same id on every notification does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                    NotificationChannel(
                            channel_id,
                            "Local notifications",
                            NotificationManager.IMPORTANCE_HIGH
                    )
            notificationChannel.description = "Local notifications"
            val notificationManager: NotificationManager =
                    m_context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val res = m_context.resources
        // The icon is found by name at run time, so the host app must ship a drawable called
        // "notification". getIdentifier returns 0 when no such drawable exists.
        val resId =
                res.getIdentifier("notification", "drawable", m_context.packageName)

        //Create the notification
        var builder =
                NotificationCompat.Builder(m_context, channel_id)
                        .setSmallIcon(resId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setShowWhen(true)
                        .setSilent(false)
                        .setAutoCancel(true)

        //Display it
        val notificationId = 0
        // Posting with a fixed id replaces any earlier notification from this code that is still
        // shown.
        with(NotificationManagerCompat.from(m_context)) {
            notify(notificationId, builder.build())
        }

        //End
        result.success(null)
    }

    /**
     * Only the handler is cleared; the stored context is kept.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
