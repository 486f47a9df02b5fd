/*
 * Drives printerType 3 through the same channel and checks the commands that reach a bonded
 * RJ-2035B. A PDF is expected to arrive as text commands, with one setup block, one BITMAP and one
 * PRINT 1 per page. The error test also shows that printerType 2 is refused by name and that a
 * disabled adapter makes listDevices fail.
 */
package com.calvivik.adz_impresoras_termicas

import android.bluetooth.BluetoothAdapter
import com.calvivik.iges2.Reply
import com.calvivik.iges2.bondPrinter
import com.calvivik.iges2.launchApp
import com.calvivik.iges2.printer
import com.calvivik.iges2.twoPagePdf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrotherTypeBTest {
    private val app = launchApp()
    private val brother = { method: String, args: Map<String, Any?> -> app.printer(3, method, args) }
    /**
     * Every printPDF call here sends rutaTmp along with the PDF bytes.
     */
    private val pdfArgs = mapOf("bytes" to twoPagePdf(), "rutaTmp" to "/tmp")

    @Test
    fun printsPdfLabels() {
        val printer = bondPrinter(name = "RJ-2035B")
        assertEquals(listOf(mapOf("name" to "RJ-2035B", "address" to "00:11:22:33:44:55")), brother("listDevices", emptyMap()).value)
        assertEquals(Reply("success", true), brother("connect", mapOf("macAddress" to "00:11:22:33:44:55", "model" to "RJ-2035B")))
        assertEquals(true, brother("isConnected", emptyMap()).value)
        // Raw bytes are refused with WRITE_FAILED even while connected.
        assertEquals("WRITE_FAILED", brother("writeBytes", mapOf("bytes" to ByteArray(1))).code)

        assertEquals(Reply("success", true), brother("printPDF", pdfArgs))
        // ISO-8859-1 maps every byte to one char, so the binary bitmap data survives the
        // conversion and the regexes below can search it.
        val sent = String(printer.bytes(), Charsets.ISO_8859_1)
        // 384 dots of a 612 x 792 page: 497 dots high, 62 mm; then each page prints once.
        val setup = "SIZE 100 mm, 62 mm\r\nSPEED 6\r\nDENSITY 15\r\nGAP 0 mm, 0 mm\r\nCLS\r\n"
        // The setup block is sent once for each page, not once per job.
        assertEquals(2, Regex(Regex.escape(setup)).findAll(sent).count())
        // Both pages are sent as bitmaps of the same size.
        assertEquals(2, Regex("BITMAP 0,0,100,1034,0,").findAll(sent).count())
        assertEquals(2, Regex("\r\nPRINT 1\r\n").findAll(sent).count())

        assertEquals(Reply("success", true), brother("disconnect", emptyMap()))
        assertEquals(false, brother("isConnected", emptyMap()).value)
        // getPlatformVersion answers with the Android release, as it does on the other channels.
        assertEquals(Reply("success", "Android ${android.os.Build.VERSION.RELEASE}"), brother("getPlatformVersion", emptyMap()))
    }

    @Test
    fun answersErrors() {
        // printerType 2 gets its own message, and this happens without any printer bonded.
        assertEquals(Reply("error", null, "ERROR", "Printer type Brother not supported"), app.printer(2, "listDevices"))
        assertEquals("ARGUMENT_ERROR", brother("connect", mapOf("macAddress" to "00:11:22:33:44:55")).code)
        // Printing with no connection is reported as PRINT_FAILED rather than NOT_CONNECTED.
        assertEquals("PRINT_FAILED", brother("printPDF", pdfArgs).code)
        assertEquals("DISCONNECT_FAILED", brother("disconnect", emptyMap()).code)
        // With Bluetooth off, this handler fails with ERROR and a message prefix, while the
        // Bixolon handler returns an empty list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val listed = brother("listDevices", emptyMap())
        assertEquals("ERROR", listed.code)
        assertTrue(listed.message!!.startsWith("Error listing devices: "))
    }
}
