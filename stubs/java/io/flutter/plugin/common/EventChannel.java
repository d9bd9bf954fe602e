package io.flutter.plugin.common;

/** Stand-in for Flutter's event channel over the BinaryMessenger stand-in. */
public final class EventChannel {
  /**
   * Only success here; Flutter's EventSink also has error and endOfStream.
   */
  public interface EventSink {
    void success(Object event);
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setStreamHandler(name, handler);
  }
}
