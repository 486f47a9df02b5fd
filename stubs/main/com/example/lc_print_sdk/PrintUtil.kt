// Stand-in for the P501's built-in printer SDK (a device; not served by any registry). It keeps
// what printText and printBitmap queue, and start() "prints" it: each item is logged under the
// tag PrintUtil (the text; a bitmap's width x height) and the listeners are told the print state.
package com.example.lc_print_sdk

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

object PrintUtil {
    const val TAG = "PrintUtil"
    const val STATE_PRINTED = 0

    interface PrinterBinderListener {
        fun onPrintCallback(state: Int)
        fun onVersion(s: String)
    }

    private val listeners = mutableListOf<PrinterBinderListener>()
    private val queue = mutableListOf<String>()

    fun getInstance(context: Context): PrintUtil = this

    @Synchronized
    fun setPrintEventListener(listener: PrinterBinderListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun removePrintListener(listener: PrinterBinderListener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun open() {
        listeners.forEach { it.onVersion("stand-in") }
    }

    @Synchronized
    fun printText(text: String) {
        queue.add(text)
    }

    @Synchronized
    fun printBitmap(bitmap: Bitmap) {
        queue.add("bitmap ${bitmap.width}x${bitmap.height}")
    }

    @Synchronized
    fun start() {
        queue.forEach { Log.i(TAG, it) }
        queue.clear()
        listeners.forEach { it.onPrintCallback(STATE_PRINTED) }
    }

    @Synchronized
    fun close() {
        queue.clear()
    }
}
