/*
 * Drives the Bixolon handler through the adz_impresoras_termicas channel with printerType 4,
 * against a bonded printer whose socket writes are captured. The first test follows a whole
 * session: listing, connecting, writing raw text, printing a two-page PDF and disconnecting. The
 * second test checks the error codes for a missing argument and for calls made with no connection.
 */
package com.calvivik.adz_impresoras_termicas

import com.calvivik.iges2.Reply
import com.calvivik.iges2.bondPrinter
import com.calvivik.iges2.launchApp
import com.calvivik.iges2.printer
import com.calvivik.iges2.twoPagePdf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BixolonTest {
    private val app = launchApp()
    /**
     * Adds printerType 4 to every call made through this lambda.
     */
    private val bixolon = { method: String, args: Map<String, Any?> -> app.printer(4, method, args) }

    @Test
    fun printsTextAndPdfPagesAsRasterImages() {
        val printer = bondPrinter(name = "SPP-R310")
        assertEquals(listOf(mapOf("name" to "SPP-R310", "address" to "00:11:22:33:44:55")), bixolon("listDevices", emptyMap()).value)
        assertEquals(Reply("success", true), bixolon("connect", mapOf("macAddress" to "00:11:22:33:44:55", "model" to "SPP-R310")))
        assertEquals(true, bixolon("isConnected", emptyMap()).value)

        val text = "Total: 10\n".toByteArray()
        assertEquals(Reply("success", true), bixolon("writeBytes", mapOf("bytes" to text)))
        // Raw bytes reach the printer unchanged, with nothing added before or after them.
        assertArrayEquals(text, printer.bytes())

        // Clearing the capture leaves only the PDF's writes to count.
        printer.writes.clear()
        assertEquals(Reply("success", true), bixolon("printPDF", mapOf("bytes" to twoPagePdf())))
        // 576 dots (72 bytes) a row, 576 * 792 / 612 = 745 rows, for each of the two pages.
        val header = byteArrayOf(0x1D, 0x76, 0x30, 0x00, 72, 0, (745 and 0xFF).toByte(), (745 shr 8).toByte())
        // Header and rows go out as one write per page.
        assertEquals(2, printer.writes.size)
        printer.writes.forEach { assertArrayEquals(header, it.copyOfRange(0, 8)); assertEquals(8 + 72 * 745, it.size) }
        // Page 1 is blank, so no bit is set after its 8-byte header.
        assertEquals(0, printer.writes[0].drop(8).count { it != 0.toByte() })
        // Row 300 of page 2: the black left half fills the first 36 bytes (288 dots) with 0xFF,
        // and the right half stays 0.
        val row = printer.writes[1].copyOfRange(8 + 72 * 300, 8 + 72 * 301)
        assertArrayEquals(ByteArray(36) { -1 } + ByteArray(36), row)

        assertEquals(Reply("success", true), bixolon("disconnect", emptyMap()))
        assertEquals(false, bixolon("isConnected", emptyMap()).value)
    }

    @Test
    fun answersErrors() {
        bondPrinter()
        assertEquals("ARGUMENT_ERROR", bixolon("connect", mapOf("model" to "SPP-R200III")).code)
        assertEquals("NOT_CONNECTED", bixolon("writeBytes", mapOf("bytes" to ByteArray(1))).code)
        assertEquals("NOT_CONNECTED", bixolon("printPDF", mapOf("bytes" to twoPagePdf())).code)
        // Disconnecting with nothing connected gives DISCONNECT_FAILED, not success.
        assertEquals("DISCONNECT_FAILED", bixolon("disconnect", emptyMap()).code)
    }
}
