// Stand-in for Zebra's Link-OS SDK connection classes (not served by any registry): a Bluetooth
// SPP link to a bonded printer through android.bluetooth.
package com.zebra.sdk.comm

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Opens an RFCOMM socket, with the serial-port UUID, to the bonded device whose MAC matches, then
 * writes to it and polls it for reads. Any exception from open, write, read or close reaches the
 * caller as a ConnectionException, wrapped by io.
 */
class ConnectionException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class BluetoothConnection(private val macAddress: String) {
    private var socket: BluetoothSocket? = null

    val isConnected: Boolean
        get() = socket?.isConnected ?: false

    fun open() = io {
        val device = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.firstOrNull { it.address == macAddress }
            ?: throw ConnectionException("No bonded printer at $macAddress")
        val s = device.createRfcommSocketToServiceRecord(SPP)
        s.connect()
        socket = s
    }

    fun write(data: ByteArray) = io {
        val out = openSocket().outputStream
        out.write(data)
        out.flush()
    }

    /** What the printer sends within waitMillis, ended early once complete(bytes so far) holds. */
    fun read(waitMillis: Long, complete: (ByteArray) -> Boolean): ByteArray = io {
        val input = openSocket().inputStream
        val got = ByteArrayOutputStream()
        val deadline = System.currentTimeMillis() + waitMillis
        while (System.currentTimeMillis() < deadline && !complete(got.toByteArray())) {
            val n = input.available()
            if (n > 0) got.write(input.readNBytes(n)) else Thread.sleep(10)
        }
        got.toByteArray()
    }

    fun close() = io {
        socket?.close()
        socket = null
    }

    private fun openSocket(): BluetoothSocket =
        socket?.takeIf { it.isConnected } ?: throw ConnectionException("Connection is not open")

    private fun <T> io(block: () -> T): T = try {
        block()
    } catch (e: ConnectionException) {
        throw e
    } catch (e: Exception) {
        throw ConnectionException(e.message, e)
    }

    private companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
