/*
 * Bridges the Flutter channel "adz_impresoras_termicas" to a Brother printer driven through a
 * BrotherActivity object. onMethodCall checks the arguments and dispatches each command. connect,
 * printPDF, writeBytes and disconnect do their work on a new thread and post the reply back to the
 * main looper, where Flutter expects results. The instance holds the open BrotherActivity plus the
 * MAC and model given to connect, and isConnected is derived from that object. The intended order
 * is connect, then printing, then disconnect: printing and disconnect fail while no printer is
 * connected, and connect fails while one is.
 */
package com.calvivik.adz_impresoras_termicas

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor

import com.example.brotherdll.BrotherActivity

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File

class AdzImpresorasTermicasBrotherTypeB: FlutterPlugin, MethodCallHandler {
  // INICIALIZACION DE LOS VAR NECESARIOS PARA LA IMPRESORA DE BROTHER
  private var brotherActivity: BrotherActivity? = null
  private lateinit var channel : MethodChannel
  /**
   * Set only after openport returns and cleared in disconnect; printPDF reads the model to choose
   * the print width.
   */
  private var connectedMacAddress: String? = null
  private var connectedPrinterModel: String? = null
  
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    // LLAMA AL CANAL DEL ADZ_IMPRESORAS_TERMICAS
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "adz_impresoras_termicas")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
  
    when(call.method) {
      // METODO PARA IMPRIMIR PDF EN BYTES
      "printPDF" -> {
        val bytes = call.argument<ByteArray>("bytes")
        val rutaTmp = call.argument<String>("rutaTmp")
        
        if (bytes == null || rutaTmp == null) {
          result.error("ARGUMENT_ERROR", "bytes o rutaTmp faltan", null)
          return
        }

        printPDF(bytes, rutaTmp, result)
      }
      // METODO PARA IMPRIMIR BYTES
      "writeBytes" -> {
        val bytes = call.argument<ByteArray>("bytes")
        if (bytes == null) {
          result.error("ARGUMENT_ERROR", "bytes es requerido", null)
          return
        }
        writeBytes(bytes, result)
      }
      // METODO PARA DESCONECTAR LA IMPRESORA
      "disconnect" -> {
        disconnect(result)
      }
      // METODO PARA MOSTRAR EL ESTADO DE LA CONEXION DE LA IMPRESORA
      "isConnected" -> {
        // Answers synchronously on the calling thread, unlike the commands that spawn a worker.
        result.success(isConnected())
      }
      // METODO PARA CONECTAR LA IMPRESORA
      "connect" -> {
        val macAddress = call.argument<String>("macAddress")
        val model = call.argument<String>("model")
        if (macAddress == null || model == null) {
          result.error("ARGUMENT_ERROR", "MAC address y model son requeridos", null)
          return
        }
        connect(macAddress, model, result)
      }
      // ADQUIERE LA VERSION DEL OS
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      // METODO PARA LISTAR DISPOSITIVOS
      "listDevices" -> {
        listDevices(result)
      }
      else -> {
        throw Exception("Method not implemented")
      }
    }
 
  }
// METODO PARA LISTAR LOS DISPOSITIVOS EMPAREJADOS
  @Throws(Exception::class)
  private fun listDevices(result: Result) {
    try {
      // Runs on the calling thread and replies directly, without a worker thread.
      val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
      if (bluetoothAdapter == null) {
        throw Exception("Bluetooth is not supported on this device")
      }
      if (!bluetoothAdapter.isEnabled) {
        throw Exception("Bluetooth is disabled. Please enable it and try again.")
      }

      // Obtiene una lista de los dispositivos emparejados
      val pairedDevices: Set<BluetoothDevice> = bluetoothAdapter.bondedDevices
      // Each paired device becomes a map with name and address; a device whose name is null is
      // reported as "Desconocido".
      val devicesList = pairedDevices.map { device ->
        mapOf(
          "name" to (device.name ?: "Desconocido"),
          "address" to device.address
        )
      }
      result.success(devicesList)
    } catch (e: Exception) {
      // Failures inside the try, including the two checks above, are wrapped again. A disabled
      // adapter therefore surfaces as "Error listing devices: Bluetooth is disabled. Please enable
      // it and try again." thrown out of onMethodCall.
      throw Exception("Error listing devices: ${e.message}")
    }
  }

  private fun connect(macAddress: String, model: String, result: Result) {
  Thread {
    try {
      // A second connect while a printer is open is rejected with CONNECT_FAILED naming the
      // current MAC, so disconnect must come first.
      if (isConnected()) {
        throw IllegalStateException("Ya conectado a una impresora con MAC: $connectedMacAddress")
      }

      val activity = BrotherActivity()
      // The activity is stored before openport, so if openport throws, the field holds the new
      // object while the MAC and model keep their previous values.
      brotherActivity = activity
      activity.openport(macAddress)

      connectedMacAddress = macAddress
      connectedPrinterModel = model

      // The worker thread cannot reply directly, so the result is posted to the main looper.
      Handler(Looper.getMainLooper()).post {
        result.success(true)
      }
    } catch (e: Exception) {
      Handler(Looper.getMainLooper()).post {
        result.error("CONNECT_FAILED", "Error conectando: ${e.message}", null)
      }
    }
  }.start()
}

  private fun isConnected(): Boolean {
  // A null brotherActivity counts as not connected.
  return brotherActivity?.IsConnected ?: false
}

  private fun writeBytes(bytes: ByteArray, result: Result) {
  Thread {
    try {
      if (!isConnected()) {
        throw IllegalStateException("No printer is currently connected")
      }

      throw Exception("Method not implemented yet for Brother Type B printer")
    } catch (e: Exception) {
      Handler(Looper.getMainLooper()).post {
        result.error("WRITE_FAILED", "Print error: ${e.message}", null)
      }
    }
  }.start()
}

  private fun printPDF(bytes: ByteArray,rutaTmp: String, result: MethodChannel.Result) {
  Thread {
    // The file goes to the default temp directory and is removed in the finally block, whether
    // printing succeeded or failed.
    val tempFile = File.createTempFile("temp", ".pdf")
    try {
      if (!isConnected()) {
        throw IllegalStateException("No hay impresora conectada")
      }

      // A missing model fails the call with PRINT_FAILED "Modelo no definido" before any bytes are
      // written to disk.
      val model = connectedPrinterModel ?: throw Exception("Modelo no definido")

      // Guardar bytes en archivo temporal
      tempFile.writeBytes(bytes)

      // Abrir PdfRenderer
      val fileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
      val pdfRenderer = PdfRenderer(fileDescriptor)

      val pageCount = pdfRenderer.pageCount

      // Pages are opened only to measure them and to configure the printer through setup and
      // clearbuffer. With zero pages, setup is never called before the file is sent.
      for (i in 0 until pageCount) {
        val page = pdfRenderer.openPage(i)

        // Calcular ancho de impresión según modelo
        val targetWidth = when (model) {
          "RJ-2035B" -> 384
          "RJ-2055WB" -> 384
          "RJ-3035B" -> 576
          "RJ-3055WB" -> 576
          else -> 384
        }

        // Escalar altura manteniendo proporción
        val scale = targetWidth.toFloat() / page.width
        // Example: a 612 by 792 point page on an RJ-2035B gives a scale of 384/612 ≈ 0.627 and a
        // targetHeight of 496. heightMm is then about 62.06, and pageHeightMm is 62 after
        // truncation.
        val targetHeight = (page.height * scale).toInt() // Altura de impresión en puntos
        val heightMm: Double = targetHeight * 0.125123153 // 1 dot = 0.125 mm
        val pageHeightMm = heightMm.toInt()


          brotherActivity?.setup(100, pageHeightMm, 6, 15, 0, 0, 0)
          brotherActivity?.clearbuffer()
  

        // PdfRenderer allows only one open page at a time, so each page must be closed before the
        // next openPage.
        page.close()
      }

      // printPDFbyFile prints every page of the file, so it is sent once, at the last page's height.
      brotherActivity?.printPDFbyFile(tempFile, 0, 0, 203)

      pdfRenderer.close()
      fileDescriptor.close()

      Handler(Looper.getMainLooper()).post {
        result.success(true)
      }

    } catch (e: Exception) {
      Handler(Looper.getMainLooper()).post {
        result.error("PRINT_FAILED", "Error imprimiendo PDF: ${e.message}", null)
      }
    } finally {
      if (tempFile.exists()) tempFile.delete()
    }
  }.start()
}



  private fun disconnect(result: Result) {
  Thread {
    try {
      if (!isConnected()) {
        throw IllegalStateException("No hay impresora conectada")
      }

      // Cerrar puerto y limpiar recursos
      brotherActivity?.closeport(1000)
      // Clearing the activity, the MAC and the model lets a later connect pass its
      // already-connected check.
      brotherActivity = null

      // Limpiar estado interno
      connectedMacAddress = null
      connectedPrinterModel = null

      // Confirmación en el hilo principal
      Handler(Looper.getMainLooper()).post {
        result.success(true)
      }
    } catch (e: Exception) {
      Handler(Looper.getMainLooper()).post {
        result.error("DISCONNECT_FAILED", "Error al desconectar: ${e.message}", null)
      }
    }
  }.start()
}
  



  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    // Stops routing channel calls to this instance; the channel object itself is kept.
    channel.setMethodCallHandler(null)
  }
}
