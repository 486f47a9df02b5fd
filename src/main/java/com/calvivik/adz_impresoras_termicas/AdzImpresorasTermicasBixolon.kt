/*
 * Drives a Bixolon printer over a Bluetooth serial socket for calls from the Dart side.
 * onMethodCall checks the arguments and dispatches each call. connect opens an RFCOMM socket to a
 * bonded device and stores it with the model name, and writeBytes, printPDF and disconnect all
 * work through that stored socket. printPDF renders each PDF page to a bitmap as wide as the
 * model's print head and sends it as a raster image. Connect, write, print and disconnect each run
 * on a new thread and post their Result back to the main looper; the socket and model are the only
 * state those threads share.
 */
package com.calvivik.adz_impresoras_termicas

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * Bixolon mobile printers take ESC/POS over Bluetooth SPP, so no SDK is needed. This is a
 * MethodCallHandler, not a FlutterPlugin; initialize must run before connect or printPDF.
 */
class AdzImpresorasTermicasBixolon : MethodCallHandler {

  /**
   * Stays null until initialize runs, and also on a device with no Bluetooth adapter; then
   * listDevices returns an empty list and connect fails as not paired.
   */
  private var bluetoothAdapter: BluetoothAdapter? = null
  /**
   * Set by connect and cleared by disconnect; isConnected and both write paths read the live state
   * through it.
   */
  private var bluetoothSocket: BluetoothSocket? = null
  /**
   * Holds the model string from the connect call; printPDF needs it to pick the raster width and
   * refuses to print while it is null.
   */
  private var connectedPrinterModel: String? = null
  private lateinit var mContext: Context

  fun initialize(context: Context) {
    mContext = context
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
  }

  /**
   * Arguments are checked here, on the calling thread, so bad input is answered at once with
   * ARGUMENT_ERROR; an unknown method throws instead of calling notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "listDevices" -> listDevices(result)
      "connect" -> {
        val macAddress = call.argument<String>("macAddress")
        val model = call.argument<String>("model")
        if (macAddress == null || model == null) {
          result.error("ARGUMENT_ERROR", "MAC address y model son requeridos", null)
          return
        }
        connect(macAddress, model, result)
      }
      "isConnected" -> result.success(isConnected())
      "writeBytes" -> {
        val bytes = call.argument<ByteArray>("bytes")
        if (bytes == null) {
          result.error("ARGUMENT_ERROR", "bytes is required", null)
          return
        }
        writeBytes(bytes, result)
      }
      "printPDF" -> {
        val bytes = call.argument<ByteArray>("bytes")
        if (bytes == null) {
          result.error("ARGUMENT_ERROR", "bytes is required", null)
          return
        }
        printPDF(bytes, result)
      }
      "disconnect" -> disconnect(result)
      else -> throw Exception("Method not implemented")
    }
  }

  private fun listDevices(result: Result) {
    // A disabled or missing adapter gives an empty list, not an error.
    val adapter = bluetoothAdapter?.takeIf { it.isEnabled }
    // Only devices already bonded are listed; no discovery runs, so a printer must be paired in
    // the system settings first.
    val devices = adapter?.bondedDevices.orEmpty().map { device ->
      mapOf("name" to (device.name ?: "Desconocido"), "address" to device.address)
    }
    result.success(devices)
  }

  private fun connect(macAddress: String, model: String, result: Result) {
    Thread {
      try {
        // Only a socket that is still connected blocks a new connect; a stored socket whose link
        // has dropped does not.
        if (isConnected()) {
          throw IllegalStateException("Ya conectado a una impresora")
        }
        // The match is exact string equality, so the MAC's case and colons must match the bonded
        // device's address.
        val device = bluetoothAdapter?.bondedDevices?.firstOrNull { it.address == macAddress }
          ?: throw Exception("Impresora $macAddress no emparejada")
        // connect() blocks until the link is up or fails, which is why this work runs on its own
        // thread.
        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        socket.connect()
        // Stored only after the socket connects, so a failed attempt leaves isConnected false.
        bluetoothSocket = socket
        connectedPrinterModel = model
        // Flutter's Result must be answered on the platform thread, so every reply from a worker
        // thread is posted to the main looper.
        Handler(Looper.getMainLooper()).post { result.success(true) }
      } catch (e: Exception) {
        Handler(Looper.getMainLooper()).post {
          result.error("CONNECT_FAILED", "Error conectando: ${e.message}", null)
        }
      }
    }.start()
  }

  private fun isConnected(): Boolean {
    return bluetoothSocket?.isConnected ?: false
  }

  private fun writeBytes(bytes: ByteArray, result: Result) {
    // The connection is checked before the thread starts, so NOT_CONNECTED is answered at once; a
    // link that drops after this point is reported as WRITE_FAILED.
    val socket = bluetoothSocket?.takeIf { it.isConnected }
    if (socket == null) {
      result.error("NOT_CONNECTED", "No printer is currently connected", null)
      return
    }
    Thread {
      try {
        socket.outputStream.write(bytes)
        socket.outputStream.flush()
        Handler(Looper.getMainLooper()).post { result.success(true) }
      } catch (e: Exception) {
        Handler(Looper.getMainLooper()).post {
          result.error("WRITE_FAILED", "Error en writeBytes: ${e.message}", null)
        }
      }
    }.start()
  }

  private fun printPDF(bytes: ByteArray, result: Result) {
    val socket = bluetoothSocket?.takeIf { it.isConnected }
    val model = connectedPrinterModel
    if (socket == null || model == null) {
      result.error("NOT_CONNECTED", "No printer is currently connected", null)
      return
    }
    Thread {
      try {
        // PdfRenderer needs a seekable ParcelFileDescriptor, so the bytes are copied to a cache
        // file; here the renderer supplies the page count, and renderPdfToBitmap renders each page
        // from the bytes.
        val tempFile = File.createTempFile("print", ".pdf", mContext.cacheDir)
        tempFile.writeBytes(bytes)
        val fileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
        val pdfRenderer = PdfRenderer(fileDescriptor)
        // For example, "spp-r310ii" upper-cases to SPP-R310II and gets 576 dots.
        val targetWidth = getPrinterWidthPx(model)

        // Each page is written and flushed as one raster command before the next page renders, so
        // only one page bitmap is held at a time; recycle frees its pixels right after it is sent.
        for (i in 0 until pdfRenderer.pageCount) {
          val bitmap = renderPdfToBitmap(mContext, bytes, targetWidth, i)
          socket.outputStream.write(toRasterImage(bitmap))
          socket.outputStream.flush()
          bitmap.recycle()
        }

        pdfRenderer.close()
        fileDescriptor.close()
        tempFile.delete()
        Handler(Looper.getMainLooper()).post { result.success(true) }
      } catch (e: Exception) {
        Handler(Looper.getMainLooper()).post {
          result.error("PRINT_FAILED", "Error en printPDF: ${e.message}", null)
        }
      }
    }.start()
  }

  private fun disconnect(result: Result) {
    Thread {
      try {
        // With no live socket, disconnect answers DISCONNECT_FAILED instead of success.
        if (!isConnected()) {
          throw IllegalStateException("No hay impresora conectada")
        }
        // The fields are cleared after close, so the next connect starts from nothing.
        bluetoothSocket?.close()
        bluetoothSocket = null
        connectedPrinterModel = null
        Handler(Looper.getMainLooper()).post { result.success(true) }
      } catch (e: Exception) {
        Handler(Looper.getMainLooper()).post {
          result.error("DISCONNECT_FAILED", "Error al desconectar: ${e.message}", null)
        }
      }
    }.start()
  }

  /** Print width in dots: 2-inch SPP-R200 models 384, 3-inch SPP-R310 576, 4-inch SPP-R410 832. */
  private fun getPrinterWidthPx(printerModel: String): Int {
    // The match is a substring test on the upper-cased name, so every model that names neither
    // SPP-R310 nor SPP-R410, unknown ones included, falls back to 384 dots.
    val model = printerModel.uppercase()
    return when {
      model.contains("SPP-R310") -> 576
      model.contains("SPP-R410") -> 832
      else -> 384
    }
  }

  /**
   * ESC/POS raster image (GS v 0): bytes per row and rows, little-endian, then the rows with dark
   * opaque pixels as set bits, most significant bit leftmost.
   */
  private fun toRasterImage(bitmap: Bitmap): ByteArray {
    // Each row is padded to whole bytes: a width of 576 gives 72 bytes, and a width of 577 would
    // give 73.
    val rowBytes = (bitmap.width + 7) / 8
    val data = ByteArray(rowBytes * bitmap.height)
    val row = IntArray(bitmap.width)
    for (y in 0 until bitmap.height) {
      bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
      for (x in row.indices) {
        val p = row[x]
        // Integer luminance uses the ITU-R BT.601 weights; pure red 0xFF0000 gives 255 * 299 /
        // 1000 = 76, which is dark enough to print.
        val luminance = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
        // A pixel prints only when it is at least half opaque and darker than mid grey, so
        // transparent areas of the page stay white.
        if (p ushr 24 >= 128 && luminance < 128) {
          val i = y * rowBytes + x / 8
          // Bit 7 is the leftmost pixel: x = 10 lands in byte 1 as 0x80 ushr 2 = 0x20.
          data[i] = (data[i].toInt() or (0x80 ushr (x % 8))).toByte()
        }
      }
    }
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
    // The low byte comes first: 745 rows become 0xE9 then 0x02, and toByte keeps eight bits each,
    // so widths and heights must stay below 65536.
    out.write(byteArrayOf(rowBytes.toByte(), (rowBytes shr 8).toByte(), bitmap.height.toByte(), (bitmap.height shr 8).toByte()))
    out.write(data)
    return out.toByteArray()
  }

  private companion object {
    /**
     * The standard Serial Port Profile UUID.
     */
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
