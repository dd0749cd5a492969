/*
 * Boots MainActivity under Robolectric with NFC reported as present. It then takes the
 * DartExecutor of the engine the activity created and sends four method calls through it, as the
 * Dart side would. Each call goes through call, which idles the main looper before returning, so
 * the replies print in call order.
 */
package com.example.evnevexV3;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Starts the app: launches MainActivity under Robolectric, on a phone with NFC, and plays the Dart
 * side for a few calls, printing each call and its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    // Both the shadow adapter's hardware flag and the package manager feature are set before
    // setup() creates the activity, so the activity and its engine start on a phone that reports
    // NFC.
    ShadowNfcAdapter.setNfcHardwareExists(true);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_NFC, true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

    call(dart, "hello", "getPlatformVersion", null);
    call(dart, "app_ble_MethodChannel", "getStatus", null);
    call(dart, "nfc_plugin", "isSupported", null);
    // The argument is a map whose data entry holds the nine ASCII bytes of the digit string.
    call(dart, "nfc_plugin", "testCrc",
        Collections.singletonMap("data", "123456789".getBytes(StandardCharsets.US_ASCII)));
  }

  private static void call(DartExecutor dart, String channel, String method, Object arguments) {
    // The anonymous Result receives whichever of the three outcomes the plug-in sends back and
    // prints it with the channel and method.
    dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        System.out.println(channel + " " + method + " -> " + result);
      }

      @Override
      public void error(String code, String message, Object details) {
        System.out.println(channel + " " + method + " -> error " + code + ": " + message);
      }

      @Override
      public void notImplemented() {
        System.out.println(channel + " " + method + " -> not implemented");
      }
    });
    // Runs what was posted to the main looper. Only answers that have reached it by now print
    // before the next call starts.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
