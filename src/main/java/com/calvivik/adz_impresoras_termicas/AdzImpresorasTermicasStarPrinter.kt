/*
 * Connects a Flutter method channel to a Star Micronics printer over Bluetooth and sends it print
 * jobs. onMethodCall checks the arguments and hands each call to a private handler. connect opens
 * a StarIOPort and stores it along with the model string. writeBytes, printPDF and disconnect read
 * that shared state, so a successful connect must come before any print. Blocking printer work
 * runs in coroutines, and every reply to Flutter is posted back on the main looper.
 */
package com.calvivik.adz_impresoras_termicas

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException
import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.StarIoExt
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdzImpresorasTermicasStarPrinter : MethodChannel.MethodCallHandler {
    /**
     * Assigned by initialize. printPDF reads cacheDir from it, so initialize must run before any
     * PDF print.
     */
    private lateinit var mContext: Context
    /**
     * Stays null until connect succeeds and is cleared by disconnect. While it is null, both print
     * paths answer NO_PRINTER.
     */
    private var starPort: StarIOPort? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set together with the port. printPDF uses it to pick the bitmap width, and writeBytes puts
     * it in error messages.
     */
    private var connectedPrinterModel: String? = null

    fun initialize(context: Context) {
        mContext = context
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "listDevices" -> listDevices(result)
            "connect" -> {
                // Both arguments are required. If either is missing the call ends with
                // ARGUMENT_ERROR and the current port is left as it is.
                val macAddress = call.argument<String>("macAddress")
                val printerModel = call.argument<String>("model")
                if (macAddress != null && printerModel != null) {
                    connect(macAddress, printerModel, result)
                } else {
                    result.error(
                        "ARGUMENT_ERROR",
                        "MAC address y model son requeridos",
                        null
                    )
                }
            }

            "disconnect" -> disconnect(result)
            "writeBytes" -> {
                val bytes = call.argument<ByteArray>("bytes")
                if (bytes != null) {
                    writeBytes(bytes, result)
                } else {
                    result.error("ARGUMENT_ERROR", "bytes es requerido", null)
                }
            }

            "printPDF" -> {
                val bytes = call.argument<ByteArray>("bytes")
                if (bytes != null) {
                    printPDF(bytes, result)
                } else {
                    result.error("ARGUMENT_ERROR", "bytes es requerido", null)
                }
            }

            else -> throw Exception("Method not implemented")
        }
    }

    private fun listDevices(result: MethodChannel.Result) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            result.error(
                "BLUETOOTH_NOT_SUPPORTED",
                "Bluetooth is not supported on this device",
                null
            )
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            result.error(
                "BLUETOOTH_DISABLED",
                "Bluetooth is disabled. Please enable it and try again.",
                null
            )
            return
        }

        // Only devices already bonded are listed; there is no discovery scan. Each entry maps name
        // and address, and a device with a null name is reported as "Unknown".
        val pairedDevices: Set<BluetoothDevice> = bluetoothAdapter.bondedDevices
        val deviceList = mutableListOf<Map<String, String>>()
        for (device in pairedDevices) {
            val name = device.name ?: "Unknown"
            deviceList.add(mapOf("name" to name, "address" to device.address))
        }
        result.success(deviceList)
    }

    fun connect(macAddress: String, model: String, result: MethodChannel.Result) {
        // getPort can block for up to its timeout, so the work runs off the main thread. Each
        // reply is posted back to the main looper.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // The "BT:" prefix tells StarIO to open a Bluetooth port to that address.
                val portName = "BT:$macAddress"
                // A port still held from an earlier connect is released before it is replaced.
                starPort?.let { StarIOPort.releasePort(it); starPort = null }
                // If getPort throws here, starPort stays null because the old port was already
                // released, so a failed reconnect leaves no printer connected.
                starPort = StarIOPort.getPort(portName, "", 10000)
                connectedPrinterModel = model
                android.os.Handler(Looper.getMainLooper()).post { result.success(true) }
            } catch (e: StarIOPortException) {
                android.os.Handler(Looper.getMainLooper()).post {
                    result.error("STAR_CONNECTION_ERROR", e.message, null)
                }
            } catch (e: Exception) {
                android.os.Handler(Looper.getMainLooper()).post {
                    result.error("UNKNOWN_ERROR", e.message, null)
                }
            }
        }
    }

    private fun writeBytes(bytes: ByteArray, result: MethodChannel.Result) {
        // The fields are read once on the calling thread. The coroutine then uses this port even
        // if disconnect clears starPort in the meantime.
        val port = starPort
        val model = connectedPrinterModel
        if (port == null || model == null) {
            result.error("NO_PRINTER", "No hay impresora conectada o modelo no definido", null)
            return
        }

        CoroutineScope(Dispatchers.Default).launch {
            try {
                // The emulation is fixed to EscPosMobile whatever model was given.
                val emulation: StarIoExt.Emulation = StarIoExt.Emulation.EscPosMobile
                val builder = StarIoExt.createCommandBuilder(emulation)

                builder.beginDocument()

                // The cleaned bytes go between beginDocument and endDocument, and a single partial
                // cut follows the content.
                val cleanedBytes = cleanAndPrepareBytes(bytes, model, emulation)
                builder.appendRaw(cleanedBytes)

                builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCut)
                builder.endDocument()

                val commands = builder.commands
                // All commands are written in one call. Any failure, in the builder or the write,
                // is reported as PRINT_ERROR with the model added.
                port.writePort(commands, 0, commands.size)

                android.os.Handler(Looper.getMainLooper()).post { result.success(true) }
            } catch (e: Exception) {
                android.os.Handler(Looper.getMainLooper()).post {
                    result.error("PRINT_ERROR", "Modelo: $model - ${e.message}", null)
                }
            }
        }
    }

    private fun printPDF(bytes: ByteArray, result: MethodChannel.Result) {
        val port = starPort
        val model = connectedPrinterModel
        if (port == null || model == null) {
            result.error("NO_PRINTER", "No hay impresora conectada o modelo no definido", null)
            return
        }
        // The IO dispatcher is used because the job writes a temp file as well as talking to the
        // port.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var maxWidth = getPrinterWidthPx(model)
                // PdfRenderer needs a seekable file descriptor, so the bytes are first written to
                // a file in the cache directory.
                val tempFile = File.createTempFile("print", ".pdf", mContext.cacheDir)
                tempFile.writeBytes(bytes)
                val fd = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
                val renderer = PdfRenderer(fd)
                val builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.EscPosMobile)
                builder.beginDocument()

                // The page count comes from the renderer. Each page is drawn by renderPdfToBitmap
                // from the original bytes at maxWidth and then added to the same document.
                for (i in 0 until renderer.pageCount) {
                    val bitmap = renderPdfToBitmap(mContext, bytes, maxWidth, i)
                    builder.appendBitmap(
                        bitmap,
                        true,
                        maxWidth,
                        false
                    )
                    // Each page bitmap is recycled right after it is appended, so only one page
                    // bitmap is held at a time.
                    bitmap.recycle()
                }
                // There is one cut after all pages, not one per page.
                builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCut)
                builder.endDocument()
                port.writePort(builder.commands, 0, builder.commands.size)

                renderer.close()
                fd.close()
                tempFile.delete()

                android.os.Handler(Looper.getMainLooper()).post { result.success(true) }
            } catch (e: Exception) {
                android.os.Handler(Looper.getMainLooper()).post {
                    result.error("PRINT_ERROR", "Error: ${e.message}", null)
                }
            }
        }
    }

    private fun disconnect(result: MethodChannel.Result) {
        // Calling disconnect with no port replies NO_PRINTER and starts no coroutine.
        val port = starPort
        if (port == null) {
            result.error("NO_PRINTER", "No hay impresora conectada", null)
            return
        }

        CoroutineScope(Dispatchers.Default).launch {
            try {
                StarIOPort.releasePort(port)
                // The fields are cleared only after releasePort returns. If the release throws,
                // they keep their old values and DISCONNECT_ERROR is returned.
                starPort = null
                connectedPrinterModel = null
                android.os.Handler(Looper.getMainLooper()).post { result.success(true) }
            } catch (e: Exception) {
                android.os.Handler(Looper.getMainLooper()).post {
                    result.error("DISCONNECT_ERROR", e.message, null)
                }
            }
        }
    }

    private fun cleanAndPrepareBytes(
        bytes: ByteArray,
        printerModel: String,
        emulation: StarIoExt.Emulation
    ): ByteArray {
        // The bytes are decoded as UTF-8, and any invalid sequence becomes a replacement
        // character.
        var str = String(bytes, Charsets.UTF_8)

        str = str.replace("[\\u000C\\u000B\\u0000\\u001B]".toRegex(), "")
        // CRLF and lone CR both become LF, then trailing newlines, spaces, tabs, NUL and form feed
        // are trimmed. For example "A\r\nB\r\n\r\n" becomes "A\nB", so no blank feed comes before
        // the cut.
        str = str.replace("\r\n", "\n").replace("\r", "\n").trimEnd('\n', ' ', '\t', '\u0000', '\u000C')

        // ESC @ (printer reset) followed by the cleaned text
        val init = byteArrayOf(0x1B, 0x40)
        // The text is encoded back to UTF-8, so each non-ASCII character is sent as more than one
        // byte.
        val body = str.toByteArray(Charsets.UTF_8)
        return init + body
    }

    /**
     * The model is upper-cased and matched by substring, and the first matching branch wins.
     * "TSP700II" contains "SP700", so it hits the 576 branch before reaching 504. Names that match
     * nothing, such as "XYZ", get 640.
     */
    private fun getPrinterWidthPx(printerModel: String): Int {
        val model = printerModel.uppercase()
        return when {
            model.contains("TSP100IV") ||
                    model.contains("TSP650II") ||
                    model.contains("SM-T300I") ||
                    model.contains("MCPRINT3") ||
                    model.contains("TSP700II") -> 576

            model.contains("SM-T400I") ||
                    model.contains("TSP800II") -> 831

            model.contains("SM-L200") ||
                    model.contains("SM-S210I") ||
                    model.contains("SM-S220I") ||
                    model.contains("MPOP") ||
                    model.contains("SM-S230I") -> 384

            model.contains("TSP143IV") ||
                    model.contains("BSC10") ||
                    model.contains("SM-L300") ||
                    model.contains("TUP500") ||
                    model.contains("FVP10") ||
                    model.contains("MC-LABEL3") -> 640

            model.contains("TUP900") -> 896
            model.contains("TSP1000") -> 659
            model.contains("MCPRINT2") -> 406
            model.contains("SP700") -> 504
            else -> 640
        }
    }
}
