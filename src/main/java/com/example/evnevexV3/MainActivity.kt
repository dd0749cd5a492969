/*
 * Android entry activity that runs the Flutter app with FlutterActivity's default behavior.
 */
package com.example.evnevexV3

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
