/*
 * Bridges a Flutter method channel to a Zebra Bluetooth printer. onMethodCall checks the arguments
 * and passes each call to a helper that lists bonded devices, opens or closes the single shared
 * BluetoothConnection, sends raw bytes, or renders a PDF page by page and prints each page as an
 * image. The connection is stored in currentConnection, which connect sets and which disconnect or
 * engine detach clears. connect, writeBytes, printPDF and disconnect each check that connection
 * first. Slow work runs on a new thread, and every answer is posted back to the main looper.
 * initialize must run before printPDF.
 */
package com.calvivik.adz_impresoras_termicas

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.graphics.ZebraImageI
import com.zebra.sdk.graphics.internal.ZebraImageAndroid
import com.zebra.sdk.printer.PrinterLanguage
import com.zebra.sdk.printer.SGD
import com.zebra.sdk.printer.ZebraPrinterFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File

class AdzImpresorasTermicasZebra: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that handles the communication between Flutter and native Android
  private lateinit var channel : MethodChannel
  /**
   * Must be set through initialize before printPDF, which passes it to renderPdfToBitmap; reading
   * the lateinit field before that throws.
   */
  private lateinit var mContext: Context

  /**
   * Holds the one printer link, or null when none is open. Worker threads in connect and
   * disconnect write it, and isConnected reads it on the main thread.
   */
  private var currentConnection: BluetoothConnection? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "adz_impresoras_termicas")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // Closes any open link so that it does not outlive the channel.
    currentConnection?.close()
    currentConnection = null
  }

  fun initialize(context: Context) {
    mContext = context
  }

  /**
   * Each branch answers result exactly once, either directly or later from a worker thread. A
   * missing required argument returns an error code before any helper runs, and an unknown method
   * name throws an Exception.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }
      "listDevices" -> listDevices(result)
      "connect" -> {
        val macAddress = call.argument<String>("macAddress")
        val model = call.argument<String>("model")
        if (macAddress != null) {
          connect(macAddress, model, result)
        } else {
          result.error("NO_MAC", "MAC address is required", null)
        }
      }
      "isConnected" -> result.success(isConnected())
      "writeBytes" -> {
        val bytes = call.argument<ByteArray>("bytes")
        if (bytes != null) {
          writeBytes(bytes, result)
        } else {
          result.error("NO_BYTES", "bytes is required", null)
        }
      }
      "printPDF" -> {
        val pdfBytes = call.argument<ByteArray>("bytes")
        if (pdfBytes != null) {
          printPDF(pdfBytes, result)
        } else {
          result.error("NO_BYTES", "bytes are required", null)
        }
      }
      "disconnect" -> disconnect(result)
      else -> throw Exception("Method not implemented")
    }
  }

  // Lista los dispositivos Bluetooth emparejados
  private fun listDevices(result: Result) {
    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    if (bluetoothAdapter == null) {
      result.error("BLUETOOTH_NOT_SUPPORTED", "Bluetooth is not supported on this device", null)
      return
    }

    if (!bluetoothAdapter.isEnabled) {
      result.error("BLUETOOTH_DISABLED", "Bluetooth is disabled. Please enable it and try again.", null)
      return
    }

    // Only devices that are already bonded are returned, as a list of name/address maps; a device
    // with a null name is reported as Unknown.
    val pairedDevices = bluetoothAdapter.bondedDevices
    val devicesList = pairedDevices.map {
      mapOf("name" to (it.name ?: "Unknown"), "address" to it.address)
    }
    result.success(devicesList)
  }

  // Conéctate a una impresora especificada por la dirección MAC
  private fun connect(macAddress: String, model: String?, result: Result) {
    // A second link is refused rather than replacing the first, so callers must disconnect before
    // they switch printers.
    if (isConnected()) {
      result.error("ALREADY_CONNECTED", "Already connected to a printer", null)
      return
    }

    // The connection is opened on a worker thread so the main thread is not held during the
    // attempt. currentConnection is assigned only after open succeeds, so a failed attempt leaves
    // it null.
    Thread {
      try {
        val btConnection = BluetoothConnection(macAddress)
        btConnection.open()
        currentConnection = btConnection
        // Flutter requires Result to be answered on the platform main thread, hence the Handler
        // post.
        Handler(Looper.getMainLooper()).post {
          result.success(true)
        }
      } catch (e: ConnectionException) {
        Handler(Looper.getMainLooper()).post {
          result.error("CONNECTION_FAILED", "Failed to connect: ${e.message}", null)
        }
      }
    }.start()
  }

  // Verifica si hay una conexión activa con la impresora
  private fun isConnected(): Boolean {
    // Returns false both when no connection was ever stored and when the stored one reports that
    // it is closed.
    return currentConnection?.isConnected ?: false
  }

  // Escribe bytes en la impresora si está conectada
  private fun writeBytes(bytes: ByteArray, result: Result) {

    if (!isConnected()) {
      Handler(Looper.getMainLooper()).post {
        result.error("NOT_CONNECTED", "No printer is currently connected", null)
      }
      return
    }

    Thread {
      try {
        // Sets the printer's device.languages setting to line_print before any data is sent.
        SGD.SET("device.languages", "line_print", currentConnection)

        // Sends at most 500 bytes per write and breaks at newlines where it can. For example, 1200
        // bytes with no newline go out as 500, 500 and 200.
        val fragments = splitByteArray(bytes, 500)
        for (fragment in fragments) {
          currentConnection!!.write(fragment)
          Log.d("AdzSdkImpresorasPlugin", "Fragment sent: ${fragment.size} bytes")
        }

        Handler(Looper.getMainLooper()).post {
          result.success(true)
        }

      } catch (e: ConnectionException) {

        Handler(Looper.getMainLooper()).post {
          result.error("WRITE_FAILED", "Failed to print document: ${e.message}", null)
        }

      } catch (e: Exception) {
        Handler(Looper.getMainLooper()).post {
          result.error("UNEXPECTED_ERROR", "An unexpected error occurred: ${e.message}", null)
        }
      }
    }.start()
  }

  // Imprime un PDF convertido en bitmap a través de la conexión Bluetooth
  private fun printPDF(pdfBytes: ByteArray, result: Result) {
    if (!isConnected()) {

      Handler(Looper.getMainLooper()).post {
        result.error("NOT_CONNECTED", "No printer is currently connected", null)
      }
      return
    }

    Thread {
      val tempPdfFile = File.createTempFile("temp", ".pdf")

      try {
        // Configurar impresora para etiquetas contínuas
        SGD.SET("zpl.label_length", "0", currentConnection)

        // Asegurarse de que el lenguaje de impresión sea el correcto
        val printerLanguages = SGD.GET("device.languages", currentConnection)
        // The SET is skipped when the GET already reports line_print.
        if (!printerLanguages.equals("line_print")) {
          SGD.SET("device.languages", "line_print", currentConnection)
        }

        // Obtener el ancho de impresión
        var printWidth = SGD.GET("ezpl.print_width", currentConnection).toIntOrNull() ?: 0
        // A missing, non-numeric or zero width falls back to a table keyed by the reported product
        // name, and unknown names get 384. For example, a GET of "abc" becomes 0 and triggers the
        // lookup. printWidth becomes the pixel width of each rendered page.
        if (printWidth <= 0) {
          val printerModel = SGD.GET("device.product_name", currentConnection)
          printWidth = when (printerModel) {
            "ZT420", "ZT421", "ZT620" -> 1344
            "GK420d", "GK420t", "GX420d", "GX430t", "P4T", "RW420", "ZD200", "ZD420",
            "ZD500", "ZD620", "ZD888", "ZQ520", "ZQ521", "ZQ630",
            "ZT111", "ZT230", "ZT231", "ZT410", "ZT411", "ZT510", "ZT610" -> 832
            "iMZ320", "QLn320", "ZQ310 Plus", "ZQ320", "ZQ320 Plus", "ZQ510", "ZQ511",
            "ZQ600", "ZQ620", "ZR138", "ZD410", "ZQ220 Plus", "ZQ220" -> 576
            else -> 384
          }
        }

        // Escribir el PDF en un archivo temporal
        tempPdfFile.writeBytes(pdfBytes)

        // Renderizar el PDF
        val fileDescriptor = ParcelFileDescriptor.open(tempPdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
        // This renderer is used only for pageCount. renderPdfToBitmap renders each page again from
        // its own temporary copy.
        val pdfRenderer = PdfRenderer(fileDescriptor)

        // Crear impresora Zebra
        val printer = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, currentConnection)

        // Iterar sobre páginas y generar imágenes
        for (pageIndex in 0 until pdfRenderer.pageCount) {
          // Each bitmap is printWidth pixels wide, and its height follows the page's aspect ratio.
          // For example, width 576 and a 612x792 page give 576x745.
          val bitmap = renderPdfToBitmap(mContext,pdfBytes, printWidth, pageIndex)
          // The page is drawn onto a white-filled bitmap of the same size and config, so
          // transparent pixels in the render come out white in the printed image.
          val mutableBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config!!)
          val canvas = Canvas(mutableBitmap)
          // Rellena el fondo con blanco
          canvas.drawColor(Color.WHITE)
          canvas.drawBitmap(bitmap, 0f, 0f, null)
          val zebraImage: ZebraImageI = ZebraImageAndroid(mutableBitmap)

          // Each page is printed as a separate image placed at 0,0.
          printer.printImage(zebraImage, 0, 0, -1, -1, false)
          Log.d("AdzSdkImpresorasPlugin", "Página enviada a la impresora")

          // Liberar la memoria del bitmap después de la impresión
          bitmap.recycle()
          mutableBitmap.recycle()
        }


        pdfRenderer.close()
        fileDescriptor.close()

        // finally repeats this delete, guarded by exists, for the failure paths.
        if (tempPdfFile.exists()) {
          tempPdfFile.delete()
        }

        val lineFeed = "\n".toByteArray()
        // After the last page, one newline is written on the raw connection.
        currentConnection!!.write(lineFeed)

        Handler(Looper.getMainLooper()).post {
          result.success(true)
        }

      } catch (e: ConnectionException) {
        Handler(Looper.getMainLooper()).post {
          result.error("PRINT_FAILED", "Failed to print PDF: ${e.message}", null)
        }

      } catch (e: Exception) {
        Handler(Looper.getMainLooper()).post {
          result.error("UNEXPECTED_ERROR", "Error printing PDF: ${e.message}", null)
        }

      } finally {
        if (tempPdfFile.exists()) {
          tempPdfFile.delete()
        }
      }
    }.start()
  }

  // Desconéctate de la impresora
  private fun disconnect(result: Result) {
    if (!isConnected()) {

      Handler(Looper.getMainLooper()).post {
        result.error("NOT_CONNECTED", "No printer is currently connected", null)
      }
      return
    }

    Thread {
      try {
        // The field is cleared only after close succeeds; if close throws, the old connection
        // stays stored.
        currentConnection!!.close()
        currentConnection = null

        Handler(Looper.getMainLooper()).post {
          result.success(true)
        }

      } catch (e: ConnectionException) {
        Handler(Looper.getMainLooper()).post {
          result.error("DISCONNECT_FAILED", "Failed to disconnect from printer: ${e.message}", null)
        }
      }
    }.start()
  }

  /**
   * Cuts data into pieces of at most chunkSize bytes. Every piece except the last ends just after
   * the final newline in its window when one exists. For example, "ab\ncd\nef" with chunkSize 4
   * yields "ab\n", "cd\n" and "ef". Empty input returns an empty list.
   */
  private fun splitByteArray(data: ByteArray, chunkSize: Int): List<ByteArray> {
    val chunks = mutableListOf<ByteArray>()
    var start = 0

    while (start < data.size) {
      var end = Math.min(start + chunkSize, data.size)

      // Buscar un salto de línea antes del final del chunk
      if (end < data.size) {
        // Walks back from the window's end until the byte just before end is a newline, so the
        // chunk includes that newline.
        while (end > start && data[end - 1].toChar() != '\n') {
          end--
        }
        // Si no se encuentra un salto de línea en el bloque, usar el tamaño máximo
        if (end == start) {
          end = Math.min(start + chunkSize, data.size)
        }
      }

      // Extraer el fragmento y añadirlo a la lista de chunks
      val chunk = data.copyOfRange(start, end)
      chunks.add(chunk)
      start = end
    }

    return chunks
  }

}
