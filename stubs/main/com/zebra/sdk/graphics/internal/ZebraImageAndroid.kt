// Stand-in for Zebra's Link-OS SDK image of an Android bitmap (not served by any registry).
package com.zebra.sdk.graphics.internal

import android.graphics.Bitmap
import com.zebra.sdk.graphics.ZebraImageI

class ZebraImageAndroid(private val bitmap: Bitmap) : ZebraImageI {
    override val width: Int get() = bitmap.width
    override val height: Int get() = bitmap.height

    override fun pixels(): IntArray {
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return pixels
    }
}
