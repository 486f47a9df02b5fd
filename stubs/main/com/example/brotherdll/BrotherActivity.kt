// Stand-in for the Brother type B label-printer SDK class (not served by any registry): it talks
// the printer's TSPL label language over a Bluetooth SPP socket to a bonded printer.
package com.example.brotherdll

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID

class BrotherActivity {
    @JvmField
    var IsConnected = false
    private var socket: BluetoothSocket? = null
    private var labelWidthMm = 0

    fun openport(macAddress: String) {
        val device = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.firstOrNull { it.address == macAddress }
            ?: throw IOException("No bonded printer at $macAddress")
        val s = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        s.connect()
        socket = s
        IsConnected = true
    }

    /** Label size in mm, speed, density, and the gap (sensor 0) or black mark (sensor 1) with its offset in mm. */
    fun setup(width: Int, height: Int, speed: Int, density: Int, sensor: Int, vertical: Int, offset: Int) {
        labelWidthMm = width
        val mark = if (sensor == 0) "GAP" else "BLINE"
        send("SIZE $width mm, $height mm\r\nSPEED $speed\r\nDENSITY $density\r\n$mark $vertical mm, $offset mm\r\n".toByteArray())
    }

    fun clearbuffer() = send("CLS\r\n".toByteArray())

    /** Prints each page of the PDF at the label's width in dots for dpi, placed at x, y. */
    fun printPDFbyFile(file: File, x: Int, y: Int, dpi: Int) {
        val widthDots = labelWidthMm * dpi * 10 / 254
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = PdfRenderer(descriptor)
        try {
            for (i in 0 until renderer.pageCount) {
                val page = renderer.openPage(i)
                val bitmap = Bitmap.createBitmap(widthDots, widthDots * page.height / page.width, Bitmap.Config.ARGB_8888)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                page.close()
                val rowBytes = (bitmap.width + 7) / 8
                val command = ByteArrayOutputStream()
                command.write("BITMAP $x,$y,$rowBytes,${bitmap.height},0,".toByteArray())
                command.write(bitmapData(bitmap, rowBytes))
                command.write("\r\nPRINT 1\r\n".toByteArray())
                send(command.toByteArray())
                bitmap.recycle()
            }
        } finally {
            renderer.close()
        }
    }

    /** Closes the port; the timeout is what the SDK's callers allow for it. */
    fun closeport(timeout: Int) {
        socket?.close()
        socket = null
        IsConnected = false
    }

    /** TSPL bitmap rows: a cleared bit prints a dot, so dark opaque pixels are 0 and paper is 1. */
    private fun bitmapData(bitmap: Bitmap, rowBytes: Int): ByteArray {
        val data = ByteArray(rowBytes * bitmap.height) { 0xFF.toByte() }
        val row = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (x in row.indices) {
                val p = row[x]
                val luminance = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                if (p ushr 24 >= 128 && luminance < 128) {
                    val i = y * rowBytes + x / 8
                    data[i] = (data[i].toInt() and (0x80 ushr (x % 8)).inv()).toByte()
                }
            }
        }
        return data
    }

    private fun send(bytes: ByteArray) {
        val out = (socket ?: throw IOException("Port is not open")).outputStream
        out.write(bytes)
        out.flush()
    }
}
