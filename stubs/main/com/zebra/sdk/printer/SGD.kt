// Stand-in for Zebra's Link-OS SDK printer classes (not served by any registry): Set-Get-Do
// commands and a CPCL printer that prints images, written over a BluetoothConnection.
package com.zebra.sdk.printer

import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.graphics.ZebraImageI

object SGD {
    private const val REPLY_WAIT_MILLIS = 500L

    fun SET(setting: String, value: String, connection: BluetoothConnection?) {
        connection!!.write("! U1 setvar \"$setting\" \"$value\"\r\n".toByteArray())
    }

    /** The printer's quoted reply without its quotes, or "" when none comes in time. */
    fun GET(setting: String, connection: BluetoothConnection?): String {
        connection!!.write("! U1 getvar \"$setting\"\r\n".toByteArray())
        val reply = String(connection.read(REPLY_WAIT_MILLIS) { got -> got.count { it == '"'.code.toByte() } >= 2 })
        val start = reply.indexOf('"')
        val end = reply.indexOf('"', start + 1)
        return if (start >= 0 && end > start) reply.substring(start + 1, end) else ""
    }
}

enum class PrinterLanguage { CPCL }

interface ZebraPrinter {
    fun printImage(image: ZebraImageI, x: Int, y: Int, width: Int, height: Int, insideFormat: Boolean)
}

object ZebraPrinterFactory {
    fun getInstance(language: PrinterLanguage, connection: BluetoothConnection?): ZebraPrinter =
        CpclPrinter(connection!!)
}

private class CpclPrinter(private val connection: BluetoothConnection) : ZebraPrinter {

    /**
     * Sends the image as a CPCL EG graphic (hex rows, dark pixels as set bits). Width and height
     * of -1 keep the image's own size; otherwise the image is scaled to them. Unless insideFormat,
     * the graphic is wrapped in a label of its height and printed.
     */
    override fun printImage(image: ZebraImageI, x: Int, y: Int, width: Int, height: Int, insideFormat: Boolean) {
        val w = if (width == -1) image.width else width
        val h = if (height == -1) image.height else height
        val pixels = image.pixels()
        val rowBytes = (w + 7) / 8
        val hex = StringBuilder(rowBytes * h * 2)
        for (row in 0 until h) {
            val srcRow = row * image.height / h
            for (byteIndex in 0 until rowBytes) {
                var bits = 0
                for (bit in 0 until 8) {
                    val col = byteIndex * 8 + bit
                    if (col < w && isDark(pixels[srcRow * image.width + col * image.width / w])) {
                        bits = bits or (0x80 ushr bit)
                    }
                }
                hex.append("%02X".format(bits))
            }
        }
        val graphic = "EG $rowBytes $h $x $y $hex\r\n"
        val label = if (insideFormat) graphic else "! 0 200 200 ${y + h} 1\r\n${graphic}PRINT\r\n"
        connection.write(label.toByteArray())
    }

    /** Opaque pixels darker than mid-grey print; transparent ones are paper. */
    private fun isDark(argb: Int): Boolean {
        val a = argb ushr 24
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        return a >= 128 && (r * 299 + g * 587 + b * 114) / 1000 < 128
    }
}
