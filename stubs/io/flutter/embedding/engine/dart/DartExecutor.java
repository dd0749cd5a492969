// Plain stand-in for the Flutter embedding (the engine can't be had here): the Dart end of the
// channels. A test, the example or a person's driver plays the app's Dart side through it.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, Object> platformHandlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

  @Override
  public void setMessageHandler(String channel, Object handler) {
    if (handler == null) {
      platformHandlers.remove(channel);
    } else {
      platformHandlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }

  /** A call from Dart to the handler that a plug-in set on the channel. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    Object handler = platformHandlers.get(channel);
    if (handler instanceof MethodChannel.MethodCallHandler) {
      ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
    } else {
      result.notImplemented();
    }
  }

  /** Dart listening on an event channel. */
  public void listen(String channel, EventChannel.EventSink events) {
    ((EventChannel.StreamHandler) platformHandlers.get(channel)).onListen(null, events);
  }

  /** Dart's own handler for the calls that the plug-ins make on the channel. */
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }
}
