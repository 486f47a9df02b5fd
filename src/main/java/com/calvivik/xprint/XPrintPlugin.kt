/*
 * Lets Dart code drive a Bluetooth Classic printer over the "xprint" method channel: it can list
 * bonded devices, open an RFCOMM connection to one, stream raw bytes to it and close it. Every
 * call first goes through _init, which caches the Bluetooth adapter. The socket and its output
 * stream are fields shared across calls, so connect must succeed before writeBytes, and disconnect
 * or a new connect closes and clears both. Writes run on a worker thread and post their reply back
 * to the main looper.
 */
package com.calvivik.xprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.OutputStream
import java.util.UUID

class XPrintPlugin: FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel
    private lateinit var m_context : Context
    /**
     * Filled by _init on the first call and kept for the life of the plugin.
     */
    private var m_BluetoothAdapter : BluetoothAdapter? = null
    /**
     * Non-null once _connect has matched a bonded device; reset to null by _disconnectDevice.
     */
    private var m_BluetoothSocket : BluetoothSocket? = null
    /**
     * Opened lazily by the first write after a connect and reused by later writes; closed and
     * cleared together with the socket.
     */
    private var m_OutputStream: OutputStream? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xprint")
        channel.setMethodCallHandler(this)
        m_context = flutterPluginBinding.applicationContext
    }

    /**
     * _init runs before every method, getPlatformVersion included, so on hardware without
     * Bluetooth every call throws.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        //Set up
        _init()

        //Choose action
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }

            "listDevices" -> {
                _listDevices(result)
            }

            "connect" -> {
                val name = call.argument<String>("name")!!
                val serialNumber = call.argument<String>("serialNumber")!!
                _connect(result, name, serialNumber)
            }

            "isConnected" -> {
                result.success(_isConnected())
            }

            "disconnect" -> {
                _disconnect(result)
            }

            "writeBytes" -> {
                val bytes = call.argument<ByteArray>("bytes")!!
                // Dart may send either an int or a double, so the value is read as Number before
                // it is converted.
                val timeout:Double = call.argument<Number>("seconds")!!.toDouble()
                _writeBytes(result, bytes, timeout)
            }

            "status" -> {
                _status(result)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    private fun _init() {
        if (m_BluetoothAdapter == null) {
            val bluetoothManager = ContextCompat.getSystemService(m_context, BluetoothManager::class.java)
            m_BluetoothAdapter = bluetoothManager?.adapter
            if (m_BluetoothAdapter == null) {
                // The adapter field stays null, so the next call looks up the adapter again.
                throw _flutterError("Device doesn't support Bluetooth")
            }
        }
    }

    private fun _status(result: Result) {
        // Replies true whatever the adapter or socket state; _isConnected reports the connection
        // itself.
        result.success(true)
    }

    private fun _listDevices(result: Result) {
        // Keyed by device name, so when two bonded devices share a name only the last one iterated
        // is kept.
        val devices = hashMapOf<String,Any>()
        val pairedDevices = m_BluetoothAdapter?.bondedDevices
        if (pairedDevices != null) {
            pairedDevices.forEach { device ->
                devices[device.name] = hashMapOf<String,Any>(
                    "name" to device.name,
                    "serialNumber" to device.address
                )
            }
        }
        result.success(devices)
    }

    private fun _isConnected(): Boolean {
        // False before any connect, after a disconnect, or when the socket exists but its connect
        // failed.
        return m_BluetoothSocket?.isConnected ?: false
    }

    /**
     * Devices are matched by address alone. When no bonded device has that address, the call fails.
     */
    private fun _connect(result: Result, name: String, serialNumber: String) {
        //Disconnect first
        if (m_BluetoothSocket != null) {
            // Closes the old stream and socket so the new connection starts with no stale output
            // stream.
            _disconnectDevice()
        }

        //Find the device
        val pairedDevices = m_BluetoothAdapter?.bondedDevices
        if (pairedDevices != null) {
            for (device in pairedDevices) {
                if (device.address == serialNumber) {
                    //Create the socket
                    m_BluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                    break
                }
            }
        }

        //Connect
        (m_BluetoothSocket ?: throw _flutterError("Device not found")).connect()
        result.success(null)
    }

    private fun _writeBytes(result: Result, bytes: ByteArray, seconds: Double) {
        if (!_isConnected()) {
            // Thrown on the calling thread, before any worker thread is started.
            throw _flutterError("None printer is connected")
        }

        // The chunks and pauses run on their own thread, so the main thread is not held while they
        // go out. The reply is posted back to the main thread.
        Thread {
            try {
                //Send data in chunks
                var data = bytes.clone()
                val chunkSize = 1024
                if (m_OutputStream == null) {
                    // The first write after a connect opens the stream; later writes reuse it.
                    m_OutputStream = m_BluetoothSocket!!.getOutputStream()
                }
                while (data.size > 0) {
                    //Get the chunk
                    var chunk = data
                    // Chunks are at most 1024 bytes. For example, 2500 bytes go out as 1024, 1024
                    // and then 452 bytes. An empty array skips the loop and replies success at
                    // once.
                    if (chunk.size >= chunkSize) {
                        chunk = chunk.copyOfRange(0, chunkSize)
                    }

                    //Write
                    m_OutputStream?.write(chunk)
                    m_OutputStream?.flush()

                    //Check for completion
                    if (chunk.size < chunkSize || chunk.size == data.size) {
                        break
                    }

                    //Setup for next chunk
                    data = data.copyOfRange(chunk.size, data.size)

                    //Pause between chunks
                    Thread.sleep(100)
                }

                //Wrap up
                Handler(Looper.getMainLooper()).post { result.success(null) }
            } catch (e: Exception) {
                // Any failure, such as an IOException from write, is reported with the code
                // "error" and the exception's message.
                Handler(Looper.getMainLooper()).post { result.error("error", e.message, null) }
            }
        }.start()
    }

    fun _disconnectDevice() {
        // The stream is closed before the socket it came from, and both fields are nulled so the
        // next write or connect starts fresh.
        m_OutputStream?.close()
        m_OutputStream = null
        if (m_BluetoothSocket != null) {
            m_BluetoothSocket?.close()
            m_BluetoothSocket = null
        }
    }

    fun _disconnect(result: Result) {
        //Wrap up
        _disconnectDevice()
        // Replies success even when nothing was connected.
        result.success(null)
    }

    /**
     * Builds a plain Exception that the callers throw out of the handler rather than passing
     * through result.error.
     */
    private fun _flutterError(message:String):Exception {
        return Exception(message)
    }

    /**
     * The handler is removed; any open socket and stream are left as they are.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
