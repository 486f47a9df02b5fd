/*
 * Launches the app under Robolectric and calls getPlatformVersion on the notification, xprint and
 * printer channels in turn, the last with printerType 1. It prints each reply's value, which for
 * an error reply is its details; a call that never answers fails with AssertionError.
 */
package com.calvivik.iges2

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test (surefire's default names leave it out): launches MainActivity under
 * Robolectric, the Android host, and does the Dart side's part, printing each reply.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = launchApp()
        println("xlocal_notifications getPlatformVersion -> ${app.call("xlocal_notifications", "getPlatformVersion").value}")
        println("xprint getPlatformVersion -> ${app.call("xprint", "getPlatformVersion").value}")
        println("adz_impresoras_termicas getPlatformVersion (printerType 1) -> ${app.printer(1, "getPlatformVersion").value}")
    }
}
