// Stand-in for Zebra's Link-OS SDK image types (not served by any registry).
package com.zebra.sdk.graphics

interface ZebraImageI {
    val width: Int
    val height: Int

    /** The image's ARGB pixels, row by row. */
    fun pixels(): IntArray
}
