// Plain stand-in for the Flutter embedding (the engine can't be had here): channels pass objects as
// the standard codec delivers them, with no encoding in between.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Sets the platform side's handler of a channel: a MethodCallHandler, a StreamHandler, or null. */
  void setMessageHandler(String channel, Object handler);

  /** Sends a method call from the platform side to Dart's handler of the channel. */
  void send(String channel, MethodCall call, MethodChannel.Result result);
}
