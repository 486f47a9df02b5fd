/*
 * Runs the Flutter app in a stock FlutterActivity with no overrides.
 */
package com.calvivik.iges2

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
