// Stand-in for the Android host's insecure RFCOMM sockets: Robolectric shadows only the secure
// ones, and the Star SDK asks for an insecure one, so this hands out the same shadow socket and
// the printer's end is that socket.
package com.calvivik.host

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

@Implements(BluetoothDevice::class)
class ShadowBluetoothDeviceSameSocket : ShadowBluetoothDevice() {
    /**
     * Android gives an unauthenticated socket here; this stub returns the secure one.
     */
    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        createRfcommSocketToServiceRecord(uuid)
}
