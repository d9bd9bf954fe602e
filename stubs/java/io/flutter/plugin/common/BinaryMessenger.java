package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Flutter's messenger. It keeps the Android handlers by channel name and plays Dart's
 * side: send (Dart calls Android), listen (Dart listens to an event channel) and setDartHandler
 * (Dart answers MethodChannel.invokeMethod). Everything runs on the calling thread.
 */
public final class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> androidHandlers = new ConcurrentHashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) androidHandlers.remove(channel);
    else androidHandlers.put(channel, handler);
  }

  void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    if (handler == null) streamHandlers.remove(channel);
    else streamHandlers.put(channel, handler);
  }

  void invokeDart(String channel, MethodCall call, MethodChannel.Result reply) {
    deliver(dartHandlers.get(channel), call, reply);
  }

  public void send(String channel, MethodCall call, MethodChannel.Result reply) {
    deliver(androidHandlers.get(channel), call, reply);
  }

  public void listen(String channel, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler == null) throw new IllegalStateException("No stream handler on " + channel);
    // Arguments are always null here; in Flutter, onListen gets whatever Dart passed to
    // receiveBroadcastStream.
    handler.onListen(null, sink);
  }

  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }

  private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result reply) {
    if (handler == null) {
      reply.notImplemented();
      return;
    }
    // Error details are null here, while Flutter's MethodChannel sends the exception's stack trace
    // as the details.
    try {
      handler.onMethodCall(call, reply);
    } catch (Exception error) {
      // Flutter answers a handler that throws with an error reply.
      reply.error("error", error.getMessage(), null);
    }
  }
}
