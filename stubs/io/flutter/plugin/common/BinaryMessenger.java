// Stand-in for Flutter's BinaryMessenger: keeps the handlers that channels register by channel
// name (null removes one), and lets the Dart side (a test, the README example) call a method
// channel, and listen to or cancel an event channel. Messages are passed as objects, not encoded.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a class here, while Flutter's BinaryMessenger is an interface.
 */
public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) methodHandlers.remove(channel);
    else methodHandlers.put(channel, handler);
  }

  void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    if (handler == null) streamHandlers.remove(channel);
    else streamHandlers.put(channel, handler);
  }

  /** Dart side: calls {@code method} on {@code channel}; the reply comes to {@code reply}. */
  public void invokeMethod(
      String channel, String method, Object arguments, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) reply.notImplemented();
    else handler.onMethodCall(new MethodCall(method, arguments), reply);
  }

  /** Dart side: listens to {@code channel}; returns false when nothing handles it. */
  public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler == null) return false;
    handler.onListen(arguments, events);
    return true;
  }

  /** Dart side: cancels the stream on {@code channel}. */
  public void cancel(String channel, Object arguments) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler != null) handler.onCancel(arguments);
  }
}
