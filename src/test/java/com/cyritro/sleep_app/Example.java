/*
 * Drives MainActivity under Robolectric the way the Flutter host would and prints what each
 * channel answers. It marks the app debuggable and starts the activity. It then listens on the
 * local-AI progress channel, answers calls the activity makes toward Dart on cyritro/voice-qa, and
 * sends a voice_qa intent. After putting a model file in place, it sends one method call on each
 * platform channel in a fixed order.
 */
package com.cyritro.sleep_app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.io.RandomAccessFile;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program as the host does and plays Dart: one call on each channel, each reply
 * printed. Run it with `mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  static void print(String channel, String method, Dart reply) {
    // A reply takes one of three forms: an unimplemented method prints "not implemented", an error
    // prints its code and then its value, and a success prints its value alone.
    Object answer = reply.missing ? "not implemented" : reply.code != null ? reply.code + ": " + reply.value : reply.value;
    System.out.println(channel + " " + method + " -> " + answer);
  }

  @Test
  public void run() throws Exception {
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    MainActivity activity = Dart.start().get();
    Dart.messenger(activity).listen("cyritro/local-ai/progress", event -> System.out.println("cyritro/local-ai/progress event -> " + event));
    Dart.messenger(activity).setDartHandler("cyritro/voice-qa", (call, result) -> {
      System.out.println("cyritro/voice-qa " + call.method + " asked of Dart");
      result.success("ok");
    });
    // The voice_qa extra makes the activity call the cyritro/voice-qa handler, so that handler has
    // to be registered on the line above before this intent arrives.
    activity.onNewIntent(new Intent().putExtra("voice_qa", true));
    // The real model can't be had: a file of its size, recorded as checked, stands in for it.
    LocalAiBridge bridge = activity.localAiBridge;
    try (RandomAccessFile model = new RandomAccessFile(bridge.modelFile, "rw")) {
      model.setLength(LocalAiBridge.MODEL_BYTES);
    }
    // The stamp is length:lastModified, taken after setLength so that it describes the file as it
    // now is.
    bridge.modelStamp = bridge.modelFile.length() + ":" + bridge.modelFile.lastModified();
    String task = "0f8e1c2a-3b4d-4e5f-8a9b-0c1d2e3f4a5b";
    Object[][] calls = {
      {"cyritro/voice-assets", "prepare", Map.of("group", "tts")},
      {"cyritro/speech-model", "status", null},
      {"cyritro/local-ai", "status", null},
      {"cyritro/local-ai", "generate", Map.of("prompt", "good night", "requestId", "1")},
      {"cyritro/download", "heartbeat", Map.of("task", task, "percent", 10)},
      {"cyritro/export", "share", null},
    };
    for (Object[] call : calls) {
      print((String) call[0], (String) call[1], Dart.call(activity, (String) call[0], (String) call[1], call[2]));
    }
  }
}
