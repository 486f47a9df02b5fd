/*
 * Drives printerType 1 against a bonded ZQ220 and checks the raw writes. Line-print mode is
 * selected before any text, and the text is sent in pieces. Each PDF page becomes one hex-encoded
 * EG image followed by its own PRINT. The second test covers the refusals that depend on the
 * connection state.
 */
package com.calvivik.adz_impresoras_termicas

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

@RunWith(RobolectricTestRunner::class)
class ZebraTest {
    private val app = launchApp()
    private val zebra = { method: String, args: Map<String, Any?> -> app.printer(1, method, args) }
    private val connectArgs = mapOf("macAddress" to "00:11:22:33:44:55", "model" to "ZQ220")

    @Test
    fun printsTextAndPdfPages() {
        val printer = bondPrinter(name = "ZQ220")
        assertEquals(listOf(mapOf("name" to "ZQ220", "address" to "00:11:22:33:44:55")), zebra("listDevices", emptyMap()).value)
        assertEquals(Reply("success", true), zebra("connect", connectArgs))
        assertEquals(true, zebra("isConnected", emptyMap()).value)

        // There are 1200 bytes with a newline at index 449, so the writes are 450 bytes up to and
        // including the newline, then 500, then the remaining 250.
        val text = ByteArray(1200) { 'a'.code.toByte() }.also { it[449] = '\n'.code.toByte() }
        assertEquals(Reply("success", true), zebra("writeBytes", mapOf("bytes" to text)))
        assertEquals("! U1 setvar \"device.languages\" \"line_print\"\r\n", String(printer.writes[0]))
        assertEquals(listOf(450, 500, 250), printer.writes.drop(1).map { it.size })

        printer.writes.clear()
        assertEquals(Reply("success", true), zebra("printPDF", mapOf("bytes" to twoPagePdf())))
        val sent = String(printer.bytes())
        // The groups are the height, the bytes per row, the height again, and the hex row data.
        val images = Regex("! 0 200 200 (\\d+) 1\r\nEG (\\d+) (\\d+) 0 0 ([0-9A-F]+)\r\nPRINT\r\n").findAll(sent).toList()
        assertEquals(2, images.size)
        // No width comes back from the printer: 384 dots, so 48 bytes a row and 384 * 792 / 612 rows.
        images.forEach { assertEquals(listOf("496", "48", "496"), it.groupValues.subList(1, 4)) }
        assertTrue(images[0].groupValues[4].all { it == '0' })
        // Row 200 of page 2 spans 96 hex characters, two per byte, and its left 24 bytes are
        // black.
        val row = images[1].groupValues[4].substring(48 * 2 * 200, 48 * 2 * 201)
        assertEquals("FF".repeat(24) + "00".repeat(24), row)
        // The job ends with a bare newline after the last PRINT.
        assertTrue(sent.endsWith("PRINT\r\n\n"))

        assertEquals(Reply("success", true), zebra("disconnect", emptyMap()))
        assertEquals(false, zebra("isConnected", emptyMap()).value)
    }

    @Test
    fun refusesWhatTheConnectionStateForbids() {
        bondPrinter()
        // This handler reports a missing address as NO_MAC, not ARGUMENT_ERROR.
        assertEquals("NO_MAC", zebra("connect", mapOf("model" to "ZQ220")).code)
        for (method in listOf("writeBytes", "printPDF", "disconnect")) {
            assertEquals("NOT_CONNECTED", zebra(method, mapOf("bytes" to ByteArray(1))).code)
        }
        zebra("connect", connectArgs)
        // A second connect while linked is refused instead of reconnecting.
        assertEquals("ALREADY_CONNECTED", zebra("connect", connectArgs).code)
        val unknown = zebra("cut", emptyMap())
        assertEquals("ERROR", unknown.code)
        assertTrue(unknown.message!!.contains("Method not implemented"))
    }
}
