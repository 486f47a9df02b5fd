/*
 * Handles the same channel commands for a P501 printer through the static PrintUtil SDK rather
 * than a per-connection object. initialize must run before connect or printPDF, since it sets the
 * lateinit context they use and the adapter that listDevices reads. connect registers a print
 * listener that only logs, then opens the SDK, keeping the listener so that disconnect can remove
 * it before closing. As in the Brother handler, connect, writeBytes, printPDF and disconnect run
 * on new threads and post their replies to the main looper. Unlike it, there is no
 * getPlatformVersion or isConnected command and no connection check before printing.
 */
package com.calvivik.adz_impresoras_termicas

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import com.example.lc_print_sdk.PrintUtil

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset

class AdzImpresorasTermicasP501 : MethodCallHandler {

  /**
   * Null until initialize runs, and also null when the device has no Bluetooth adapter.
   */
  private var bluetoothAdapter: BluetoothAdapter? = null
  private var bluetoothSocket: BluetoothSocket? = null
  // The listener set at connect, so that disconnect removes that same one.
  private var printListener: PrintUtil.PrinterBinderListener? = null
  /**
   * Reading it before initialize throws UninitializedPropertyAccessException.
   */
  private  lateinit var mContext: Context


  fun initialize(context: Context) {
    mContext = context
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "listDevices" -> listDevices(result)
      "connect" -> {
        val macAddress = call.argument<String>("macAddress")
        val model = call.argument<String>("model")
        if (macAddress == null || model == null ) {
          result.error("ARGUMENT_ERROR", "MAC address y model son requeridos", null)
          return
        }
        connect(macAddress,model, result)
      }
      "disconnect" -> {
        disconnect(result)
      }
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
      else -> {
        throw Exception("Method not implemented")
      }
    }
  }

  @Throws(Exception::class)
  private fun listDevices(result: Result) {
    try {
      // An absent adapter or disabled Bluetooth yields an empty list rather than an error, so an
      // empty reply can mean either case.
      val pairedDevices: MutableList<Map<String, String>> = mutableListOf()
      val bluetoothAdapter: BluetoothAdapter? = this.bluetoothAdapter
      if (bluetoothAdapter != null) {
        if (bluetoothAdapter.isEnabled) {
          for (device in bluetoothAdapter.bondedDevices) {
            pairedDevices.add(mapOf(
              "name" to (device.name ?: "Desconocido"),
              "address" to device.address
            ))
          }
        }
      }
      result.success(pairedDevices)
    } catch (e: Exception) {
      throw Exception("Error listing devices: ${e.message}")
    }
  }


  private fun connect(macAddress: String, model:String, result: Result) {
    Thread {
      try {
        // Inicializar SDK P501
        PrintUtil.getInstance(mContext)
        PrintUtil.setPrintEventListener(object : PrintUtil.PrinterBinderListener {
          override fun onPrintCallback(state: Int) {
            Log.d("P501", "Estado impresión: $state")
          }
          override fun onVersion(s: String) {
            Log.d("P501", "Versión SDK: $s")
          }
        }.also { printListener = it })
        PrintUtil.open()

        // Success is posted once open returns without throwing; no field in this class records the
        // connection.
        Handler(Looper.getMainLooper()).post {
          result.success(true)
        }
      } catch (e: Exception) {
        Handler(Looper.getMainLooper()).post {
          result.error("CONNECT_FAILED", "Error: ${e.message}", null)
        }
      }
    }.start()
  }

  private fun isConnected(): Boolean {
    return bluetoothSocket?.isConnected ?: false
  }


private fun writeBytes(bytes: ByteArray, result: Result) {
  Thread {
    try {
      // The bytes are decoded as UTF-8 text, so malformed sequences become replacement characters
      // before reaching printText.
      val text = String(bytes, Charset.forName("UTF-8"))
      PrintUtil.printText(text)
      // Each printText is followed by start, the same pairing printPDF uses for every page.
      PrintUtil.start()

      Handler(Looper.getMainLooper()).post {
        result.success(true)
      }
    } catch (e: Exception) {
      Handler(Looper.getMainLooper()).post {
        result.error("WRITE_FAILED", "Error en writeBytes: ${e.message}", null)
      }
    }
  }.start()
}

private fun printPDF(bytes: ByteArray, result: Result) {
  Thread {
    try {
      // 1) Guardar temporal el PDF
      val tempFile = File.createTempFile("print", ".pdf", mContext.cacheDir)
      // deleteOnExit registers a second deletion for VM exit, besides the explicit delete after
      // printing.
      tempFile.deleteOnExit()
      FileOutputStream(tempFile).use { it.write(bytes) }

      // 2) Abrir el PDF con PdfRenderer
      val fileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
      // The renderer supplies only pageCount here; each page bitmap comes from renderPdfToBitmap,
      // which gets the original bytes and the page index.
      val pdfRenderer = PdfRenderer(fileDescriptor)

      // A fixed width for every page, unlike the Brother handler's per-model table.
      val targetWidth = 448 // ancho de impresión en puntos

      for (i in 0 until pdfRenderer.pageCount) {
        // 3) Convertir cada página en Bitmap
        val bitmap = renderPdfToBitmap(mContext, bytes, targetWidth, i)

        // 4) Imprimir el bitmap
        PrintUtil.printBitmap(bitmap)
        PrintUtil.start()

        // Each bitmap is recycled once start returns, so the loop keeps at most one page bitmap
        // alive.
        bitmap.recycle()
      }

      pdfRenderer.close()
      fileDescriptor.close()
      tempFile.delete()

      Handler(Looper.getMainLooper()).post {
        result.success(true)
      }

    } catch (e: Exception) {
      Handler(Looper.getMainLooper()).post {
        result.error("PRINT_FAILED", "Error en printPDF: ${e.message}", null)
      }
    }
  }.start()
}



  private fun disconnect(result: MethodChannel.Result) {
  Thread {
    try {
      // Remover listener
      printListener?.let { PrintUtil.removePrintListener(it) }

      // Cerrar el SDK (libera recursos)
      PrintUtil.close()

      // Confirmación en el hilo principal
      Handler(Looper.getMainLooper()).post {
        result.success(true)
      }
    } catch (e: Exception) {
      Handler(Looper.getMainLooper()).post {
        result.error("DISCONNECT_FAILED", "Error al resetear la impresora: ${e.message}", null)
      }
    }
  }.start()
}
}
