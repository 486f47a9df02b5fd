/*
 * Test helpers that play the Dart side of the method channels against a MainActivity launched
 * under Robolectric, and that stand in for the printer's end of the Bluetooth link. send passes a
 * MethodCall through the engine's binary messenger and stores the answer as a Reply, await runs
 * the main looper until that answer arrives, and call and printer combine the two. bondPrinter
 * pairs one device on the shadow adapter and routes its RFCOMM socket's output into a Capture,
 * which the tests read after each call. twoPagePdf builds the document that most tests print.
 */
package com.calvivik.iges2

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID

/** The Dart side's part: what came back for one call. */
data class Reply(val kind: String, val value: Any?, val code: String? = null, val message: String? = null)

/**
 * setup() takes the activity through create, start and resume before any channel call is sent.
 */
fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends a call on a channel as the Dart side does; what this returns gives its reply, null until one came. */
fun MainActivity.send(channel: String, method: String, args: Map<String, Any?> = emptyMap()): () -> Reply? {
    /**
     * Stays null until one of the three callbacks runs; a later answer would overwrite an earlier
     * one.
     */
    var reply: Reply? = null
    flutterEngine!!.binaryMessenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = Reply("success", result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // The error details become value, so Reply("error", null, code, message) matches an
            // error that has no details.
            reply = Reply("error", errorDetails, errorCode, errorMessage)
        }
        override fun notImplemented() { reply = Reply("notImplemented", null) }
    })
    return { reply }
}

/** Waits for a sent call's reply, running the main looper. */
fun await(reply: () -> Reply?): Reply {
    // A reply that has not arrived within 20 seconds fails with AssertionError.
    val deadline = System.currentTimeMillis() + 20_000
    while (reply() == null && System.currentTimeMillis() < deadline) {
        // idle() runs the Result callbacks posted so far, and the sleep gives worker threads time
        // to post theirs.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return reply() ?: throw AssertionError("no reply")
}

/** Sends a call on a channel and waits for its reply. */
fun MainActivity.call(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Reply =
    await(send(channel, method, args))

/** A call on adz_impresoras_termicas for one printer type. */
fun MainActivity.printer(type: Int, method: String, args: Map<String, Any?> = emptyMap()): Reply =
    call("adz_impresoras_termicas", method, args + ("printerType" to type))

/**
 * The standard Serial Port Profile UUID.
 */
val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/** Bonds a printer on the shadow adapter; what is written to its socket is captured. */
fun bondPrinter(mac: String = "00:11:22:33:44:55", name: String = "Printer"): Capture {
    // The Bluetooth connect and scan permissions are granted so that code checking them can go on.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice(mac)
    shadowOf(device).setName(name)
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    // Only this device is bonded, replacing any earlier one.
    shadowOf(adapter).setBondedDevices(setOf(device))
    // Robolectric hands out one socket for every RFCOMM socket asked for, so this is the printer's end;
    // reset drops the last printer's one.
    ShadowBluetoothDevice.reset()
    val capture = Capture()
    // The capture becomes the output stream of the socket every handler gets, so their writes land
    // in it.
    shadowOf(device.createRfcommSocketToServiceRecord(SPP)).setOutputStream(capture)
    return capture
}

/** Records what reaches the printer, write by write. */
class Capture : PipedOutputStream() {
    val writes = mutableListOf<ByteArray>()
    /**
     * A single-byte write is recorded as its own one-byte entry.
     */
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
    /**
     * A copy is stored, and the lock keeps writes from worker threads apart from reads in the test
     * thread.
     */
    override fun write(b: ByteArray, off: Int, len: Int) { synchronized(writes) { writes.add(b.copyOfRange(off, off + len)) } }
    override fun flush() {}
    override fun close() {}
    /**
     * Joins every recorded write, in order, into one array.
     */
    fun bytes(): ByteArray = synchronized(writes) { writes.fold(ByteArrayOutputStream()) { o, w -> o.apply { write(w) } }.toByteArray() }
}

/** A two-page Letter PDF (612 x 792 points): page 1 blank, page 2 black on its left half. */
fun twoPagePdf(): ByteArray = PDDocument().use { doc ->
    doc.addPage(PDPage(PDRectangle.LETTER))
    // Page 2 gets a filled rectangle from x 0 to 306 of its 612 points, its left half, in PDF's
    // default black fill.
    val page = PDPage(PDRectangle.LETTER)
    doc.addPage(page)
    PDPageContentStream(doc, page).use { it.addRect(0f, 0f, 306f, 792f); it.fill() }
    // The document is saved before use closes it.
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}
