/*
 * Drives printerType 6, whose handler goes through the Star SDK, and reads the page widths back
 * out of the captured bytes. One test follows a whole session and checks how text is cleaned
 * before the cut. Another checks the PDF width chosen for each model, and the last checks the
 * error codes.
 */
package com.calvivik.adz_impresoras_termicas

import com.calvivik.iges2.Capture
import com.calvivik.iges2.Reply
import com.calvivik.iges2.bondPrinter
import com.calvivik.iges2.launchApp
import com.calvivik.iges2.printer
import com.calvivik.iges2.twoPagePdf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StarPrinterTest {
    private val app = launchApp()
    private val star = { method: String, args: Map<String, Any?> -> app.printer(6, method, args) }
    // The SDK opens Bluetooth ports only for Star's own address prefix.
    private val mac = "00:11:62:AA:BB:CC"
    /**
     * The tail expected after every job: a line feed, then ESC z and ESC y.
     */
    private val cut = byteArrayOf(0x0A, 0x1B, 0x7A, 0x1B, 0x79)

    /** The widths of the page areas (ESC W) in what the printer received. */
    private fun pageWidths(printer: Capture): List<Int> {
        val sent = printer.bytes()
        // Tries every offset for ESC W followed by four zero bytes, then reads the next two bytes
        // as a little-endian width, so 0x40 0x02 reads as 576; with fewer than 8 bytes sent, the
        // range is empty.
        return (0..sent.size - 8).filter { i -> (0 until 6).all { sent[i + it] == byteArrayOf(0x1B, 0x57, 0, 0, 0, 0)[it] } }
            .map { (sent[it + 6].toInt() and 0xFF) or ((sent[it + 7].toInt() and 0xFF) shl 8) }
    }

    @Test
    fun printsCleanedTextAndPdfPages() {
        val printer = bondPrinter(mac, "TSP700II")
        assertEquals(listOf(mapOf("name" to "TSP700II", "address" to mac)), star("listDevices", emptyMap()).value)
        assertEquals(Reply("success", true), star("connect", mapOf("macAddress" to mac, "model" to "TSP700II")))

        // Each \r\n becomes \n, and the trailing newlines are dropped.
        assertEquals(Reply("success", true), star("writeBytes", mapOf("bytes" to "A\r\nB\r\n\n".toByteArray())))
        // The document's ESC @, then the handler's ESC @ and "A\nB", then the partial cut.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x40, 0x41, 0x0A, 0x42) + cut, printer.bytes())

        printer.writes.clear()
        assertEquals(Reply("success", true), star("printPDF", mapOf("bytes" to twoPagePdf())))
        // There is one page area per PDF page, both 576 dots wide for TSP700II.
        assertEquals(listOf(576, 576), pageWidths(printer))
        assertArrayEquals(cut, printer.bytes().takeLast(cut.size).toByteArray())

        assertEquals(Reply("success", true), star("disconnect", emptyMap()))
    }

    @Test
    fun printsPdfAtTheModelsWidth() {
        // SM-L200 gets 384, and the unknown model XYZ-1 falls back to 640.
        for ((model, width) in listOf("TSP700II" to 576, "SM-L200" to 384, "XYZ-1" to 640)) {
            // Each connect releases the last port, which closes its socket: a new printer socket.
            val printer = bondPrinter(mac, "Star")
            // The replies are not checked here; only the widths matter.
            star("connect", mapOf("macAddress" to mac, "model" to model))
            star("printPDF", mapOf("bytes" to twoPagePdf()))
            assertEquals(model, listOf(width, width), pageWidths(printer))
        }
    }

    @Test
    fun answersErrors() {
        bondPrinter(mac, "Star")
        for (method in listOf("writeBytes", "printPDF", "disconnect")) {
            // With no connection, all three methods answer NO_PRINTER, disconnect included.
            assertEquals("NO_PRINTER", star(method, mapOf("bytes" to ByteArray(1))).code)
        }
        assertEquals("ARGUMENT_ERROR", star("connect", mapOf("macAddress" to mac)).code)
        // An address with Star's prefix that was never bonded fails as STAR_CONNECTION_ERROR.
        assertEquals("STAR_CONNECTION_ERROR", star("connect", mapOf("macAddress" to "00:11:62:00:00:01", "model" to "TSP100IV")).code)
        val unknown = star("cut", emptyMap())
        assertEquals("ERROR", unknown.code)
        assertTrue(unknown.message!!.contains("Method not implemented"))
    }
}
