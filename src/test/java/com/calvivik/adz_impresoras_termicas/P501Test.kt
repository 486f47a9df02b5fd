/*
 * Drives printerType 5 and checks its output through messages logged under the PrintUtil tag, not
 * through the socket. Each text write shows up as one decoded message, and each PDF page as one
 * bitmap size.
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
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class P501Test {
    private val app = launchApp()
    private val p501 = { method: String, args: Map<String, Any?> -> app.printer(5, method, args) }
    /**
     * Returns every message logged under PrintUtil so far, oldest first.
     */
    private fun printed() = ShadowLog.getLogsForTag("PrintUtil").map { it.msg }

    @Test
    fun printsTextAndPdfPages() {
        bondPrinter(name = "P501")
        assertEquals(listOf(mapOf("name" to "P501", "address" to "00:11:22:33:44:55")), p501("listDevices", emptyMap()).value)
        assertEquals(Reply("success", true), p501("connect", mapOf("macAddress" to "00:11:22:33:44:55", "model" to "P501")))

        // A lone 0xC3 starts a two-byte UTF-8 sequence with nothing after it, so decoding turns it
        // into U+FFFD, the replacement character.
        val text = "Año".toByteArray() + byteArrayOf(0xC3.toByte())
        assertEquals(Reply("success", true), p501("writeBytes", mapOf("bytes" to text)))
        assertEquals(listOf("Año\uFFFD"), printed())

        assertEquals(Reply("success", true), p501("printPDF", mapOf("bytes" to twoPagePdf())))
        // drop(1) skips the text message; the pages are 448 dots wide, and 448 * 792 / 612 = 579.8
        // rounds down to 579 rows.
        assertEquals(listOf("bitmap 448x579", "bitmap 448x579"), printed().drop(1))
        assertEquals(Reply("success", true), p501("disconnect", emptyMap()))
    }

    @Test
    fun answersErrors() {
        assertEquals("ARGUMENT_ERROR", p501("connect", mapOf("macAddress" to "00:11:22:33:44:55")).code)
        assertEquals("ARGUMENT_ERROR", p501("writeBytes", emptyMap()).code)
        // An unknown method reaches the Dart side as ERROR carrying the thrown message, not as
        // notImplemented.
        val unknown = p501("cut", emptyMap())
        assertEquals("ERROR", unknown.code)
        assertTrue(unknown.message!!.contains("Method not implemented"))
    }
}
