/*
 * Checks that launching MainActivity registers every method channel, and that the notification and
 * xprint plugins work end to end against Robolectric's shadows. Each call goes through the
 * engine's binary messenger, as the Dart side's would, so a channel with no handler answers
 * notImplemented. The last test shows that printerType 0, 7 and a missing printerType all get the
 * same unsupported-type error.
 */
package com.calvivik.iges2

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = launchApp()

    @Test
    fun startRegistersEveryChannel() {
        val version = "Android ${android.os.Build.VERSION.RELEASE}"
        assertEquals(Reply("success", version), app.call("xlocal_notifications", "getPlatformVersion"))
        assertEquals(Reply("success", version), app.call("xprint", "getPlatformVersion"))
        assertEquals(Reply("success", version), app.printer(1, "getPlatformVersion"))
        // An unregistered channel answers notImplemented, not an error.
        assertEquals("notImplemented", app.call("no_such_channel", "getPlatformVersion").kind)
    }

    @Test
    fun showNotificationPostsItAndFailsWithoutTitle() {
        val args = mapOf("id" to "1", "title" to "Hola", "body" to "Impresión lista")
        assertEquals(Reply("success", null), app.call("xlocal_notifications", "showNotification", args))
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("local_notifications", posted.channelId)
        assertEquals("Hola", shadowOf(posted).contentTitle)
        assertEquals("Impresión lista", shadowOf(posted).contentText)
        // A non-zero resource id shows that a small icon was set; Android refuses to post a
        // notification without one.
        assertNotEquals(0, posted.smallIcon.resId)

        // Leaving out only the title turns the reply into an error.
        assertEquals("error", app.call("xlocal_notifications", "showNotification", args - "title").kind)
    }

    @Test
    fun xprintWritesToTheBondedDevice() {
        val printer = bondPrinter(name = "XP-58")
        // xprint keys its devices by name and reports the MAC address as serialNumber.
        assertEquals(mapOf("XP-58" to mapOf("name" to "XP-58", "serialNumber" to "00:11:22:33:44:55")),
            app.call("xprint", "listDevices").value)
        // writeBytes before any connect answers with an error.
        assertEquals("error", app.call("xprint", "writeBytes", mapOf("bytes" to ByteArray(3), "seconds" to 1)).kind)

        // The reply to connect is not checked; isConnected below confirms the link.
        app.call("xprint", "connect", mapOf("name" to "XP-58", "serialNumber" to "00:11:22:33:44:55"))
        assertEquals(true, app.call("xprint", "isConnected").value)
        val data = ByteArray(2500) { it.toByte() }
        // The chunks go out off the main thread: its handler returns before the reply is posted.
        val written = app.send("xprint", "writeBytes", mapOf("bytes" to data, "seconds" to 1))
        assertNull(written())
        assertEquals(Reply("success", null), await(written))
        // The 2500 bytes go out in 1024-byte chunks: 1024, 1024, then the remaining 452.
        assertEquals(listOf(1024, 1024, 452), printer.writes.map { it.size })
        assertArrayEquals(data, printer.bytes())

        assertEquals(Reply("success", null), app.call("xprint", "disconnect"))
        assertEquals(false, app.call("xprint", "isConnected").value)
        // status answers true even after the disconnect.
        assertEquals(true, app.call("xprint", "status").value)
    }

    @Test
    fun unknownPrinterTypeIsNotSupported() {
        // A missing printerType is treated the same as an out-of-range one.
        for (args in listOf(mapOf("printerType" to 0), mapOf("printerType" to 7), emptyMap())) {
            assertEquals(Reply("error", null, "ERROR", "Printer type not supported"),
                app.call("adz_impresoras_termicas", "listDevices", args))
        }
    }
}
