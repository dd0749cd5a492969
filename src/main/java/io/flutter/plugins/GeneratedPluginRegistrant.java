package io.flutter.plugins;

import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with the engine. com.example.nfc_plugin, an older version of the NFC
 * plug-in on the same channels, is left out: evnevex's NfcPlugin stands in its place.
 */
public final class GeneratedPluginRegistrant {
  private GeneratedPluginRegistrant() {}

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.example.app_ble.AppBlePlugin());
    flutterEngine.getPlugins().add(new com.example.hello.HelloPlugin());
    flutterEngine.getPlugins().add(new evnevex.com.nfc.nfc_plugin.NfcPlugin());
  }
}
