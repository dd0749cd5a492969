/*
 * Boots the app once and checks that MainActivity has registered all three plug-ins. Each one must
 * answer a known method on its channel and report an unknown method as not implemented.
 */
package com.example.evnevexV3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void mainActivityStartsTheThreePlugins() {
    Dart dart = new Dart();
    assertEquals("Android 15", dart.call("hello", "getPlatformVersion", null).value);
    // Unlike AppBlePluginTest, nothing here grants the Bluetooth permissions, and getStatus
    // answers 5.
    assertEquals(5, dart.call("app_ble_MethodChannel", "getStatus", null).value);
    assertEquals(true, dart.call("nfc_plugin", "isSupported", null).value);
    for (String channel : new String[] {"hello", "app_ble_MethodChannel", "nfc_plugin"}) {
      assertTrue(channel, dart.call(channel, "noSuchMethod", null).notImplemented);
    }
  }
}
