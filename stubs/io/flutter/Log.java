// Plain stand-in for the Flutter embedding (the engine can't be had here): only what the app calls.
package io.flutter;

public final class Log {
  private Log() {}

  public static void d(String tag, String message) {
    android.util.Log.d(tag, message);
  }

  public static void i(String tag, String message) {
    android.util.Log.i(tag, message);
  }

  public static void e(String tag, String message) {
    android.util.Log.e(tag, String.valueOf(message));
  }
}
