/*
 * Acts as a method channel reply for Robolectric tests and records how Android answered. Static
 * helpers start MainActivity, send calls through its engine's messenger, and run the main looper
 * until a reply or a condition arrives.
 */
package com.cyritro.sleep_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays Dart's side of the channels for the tests and the example. */
final class Dart implements MethodChannel.Result {
  /**
   * Volatile so the waiting loop sees a reply written from another thread.
   */
  volatile boolean done;
  volatile Object value;
  volatile String code;
  volatile boolean missing;

  @Override
  public void success(Object result) {
    value = result;
    done = true;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    code = errorCode;
    // An error stores its message in value and its code in code.
    value = errorMessage;
    done = true;
  }

  @Override
  public void notImplemented() {
    missing = true;
    done = true;
  }

  @SuppressWarnings("unchecked")
  <T> T get(String key) {
    // Valid only when the reply was a map; any other reply throws ClassCastException.
    return (T) ((Map<String, Object>) value).get(key);
  }

  static ActivityController<MainActivity> start() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static BinaryMessenger messenger(MainActivity activity) {
    return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
  }

  /** Sends the call and waits, running the main looper, until Android answers. */
  static Dart call(MainActivity activity, String channel, String method, Object arguments) {
    Dart reply = send(activity, channel, method, arguments);
    reply.await();
    return reply;
  }

  /**
   * Returns without waiting, for calls whose answer depends on later steps.
   */
  static Dart send(MainActivity activity, String channel, String method, Object arguments) {
    Dart reply = new Dart();
    messenger(activity).send(channel, new MethodCall(method, arguments), reply);
    return reply;
  }

  Dart await() {
    waitFor(() -> done);
    return this;
  }

  /** Runs the main looper, its clock included, until the condition holds. */
  static void waitFor(BooleanSupplier condition) {
    // Gives up after 30 seconds of real time.
    for (long end = System.nanoTime() + 30_000_000_000L; !condition.getAsBoolean(); ) {
      if (System.nanoTime() > end) throw new AssertionError("no reply");
      // idleFor also advances the looper clock, so delayed posts such as pollers and watchdogs
      // run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(5);
      } catch (InterruptedException error) {
        throw new AssertionError(error);
      }
    }
  }
}
