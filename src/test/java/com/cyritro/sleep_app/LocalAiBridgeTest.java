/*
 * Exercises the local-AI bridge through the cyritro/local-ai channel of a real MainActivity under
 * Robolectric. start builds the activity and collects every progress event into events.
 * installModel adds a file of MODEL_BYTES length with a matching length:lastModified stamp, so
 * generate can load it without the full hash. Tests then check generate, its refusals and cancel,
 * idle parking and expiry, unload and delete, suspension on memory trims and backgrounding, and a
 * resumable download served by ModelHost. They also cover the debug benchmark and voice-QA
 * intents. idleMetrics and benchmarkOutput wait for the bridge's background work before reading
 * the JSON files it writes.
 */
package com.cyritro.sleep_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modelhost.ModelHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import unnamed.FileUtils;
import unnamed.VoiceAssetManager;

@RunWith(RobolectricTestRunner.class)
public class LocalAiBridgeTest {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  LocalAiBridge bridge;
  /**
   * Every progress-channel event in arrival order; it is filled by the listener that start adds,
   * so only tests that call start collect events.
   */
  final List<Map<String, Object>> events = new ArrayList<>();

  void start(Intent intent) {
    // The debuggable flag is set before setup, so the activity is created on a debuggable build.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // setup takes the activity through its whole start lifecycle; a null intent starts it with no
    // extras.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    bridge = activity.localAiBridge;
    Dart.messenger(activity).listen("cyritro/local-ai/progress", event -> events.add((Map<String, Object>) event));
  }

  /** A model of the expected size, recorded as checked before, as after an earlier hash. */
  void installModel() throws Exception {
    start(null);
    try (RandomAccessFile model = new RandomAccessFile(bridge.modelFile, "rw")) {
      model.setLength(LocalAiBridge.MODEL_BYTES);
    }
    // Because this stamp matches the file, generate reports integrityCheckPerformed false;
    // clearing it forces the full hash.
    bridge.modelStamp = bridge.modelFile.length() + ":" + bridge.modelFile.lastModified();
  }

  Dart ai(String method, Object arguments) {
    return Dart.call(activity, "cyritro/local-ai", method, arguments);
  }

  Dart generate(String prompt) {
    return ai("generate", Map.of("prompt", prompt, "requestId", "r1"));
  }

  /**
   * The result is word0 word1 … separated by single spaces with no trailing space; for example, 3
   * gives "word0 word1 word2".
   */
  static String words(int count) {
    StringBuilder text = new StringBuilder();
    for (int index = 0; index < count; index++) text.append("word").append(index).append(' ');
    return text.toString().trim();
  }

  /**
   * The main looper runs first so that due idle timers fire. The wait lets the current task
   * finish. An empty task is then queued on the bridge's executor and awaited, so any write queued
   * before it, such as this metrics file, is done before the read.
   */
  JSONObject idleMetrics() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    Dart.waitFor(() -> !bridge.busy.get());
    bridge.executor.submit(() -> null).get();
    return new JSONObject(Files.readString(new File(activity.getFilesDir(), "local-ai-idle-metrics.json").toPath()));
  }

  @Test
  public void generateAnswersTextAndMetricsAndStreamsProgress() throws Exception {
    installModel();
    // The prompt is trimmed, so both the text and the count of 3 tokens describe "good night moon"
    // rather than the padded input.
    Dart reply = generate("  good night moon  ");
    assertEquals("good night moon", reply.get("text"));
    assertEquals(3.0, (double) reply.get("tokens"), 0.0);
    assertEquals(false, reply.get("integrityCheckPerformed"));
    assertTrue(bridge.modelLoaded);
    // The streamed chunks all carry the call's requestId r1, and joined together they rebuild the
    // answer.
    StringBuilder streamed = new StringBuilder();
    for (Map<String, Object> event : events) {
      assertEquals("r1", event.get("requestId"));
      streamed.append(event.get("text"));
    }
    assertEquals("good night moon", streamed.toString().trim());

    // With allowedResourceIds, the text is a JSON array of the ids that appear in the prompt, in
    // prompt order; rain is absent, and selectionLimit 1 keeps only waves.
    Dart chosen = ai("generate", Map.of("prompt", "play waves then forest", "allowedResourceIds", List.of("rain", "waves", "forest"), "selectionLimit", 1));
    assertEquals("[\"waves\"]", chosen.get("text"));
    chosen = ai("generate", Map.of("prompt", "play waves then forest", "allowedResourceIds", List.of("rain", "waves", "forest")));
    assertEquals("[\"waves\",\"forest\"]", chosen.get("text"));
    // A capitalised id is refused, and so is a selectionLimit of 3 given with a single id.
    assertEquals("LOCAL_AI", ai("generate", Map.of("prompt", "x", "allowedResourceIds", List.of("Rain"))).code);
    assertEquals("LOCAL_AI", ai("generate", Map.of("prompt", "x", "allowedResourceIds", List.of("a"), "selectionLimit", 3)).code);
  }

  @Test
  public void generateRefusesBadPromptsAMissingModelAndASecondCall() throws Exception {
    installModel();
    assertEquals("LOCAL_AI", generate("").code);
    // A prompt of 12,001 characters is refused, just like an empty one.
    assertEquals("LOCAL_AI", generate("x".repeat(12_001)).code);
    // send does not wait for the answer, so this 200-word generation is still running when the
    // next call is answered BUSY. cancel then ends it so that await returns.
    Dart first = Dart.send(activity, "cyritro/local-ai", "generate", Map.of("prompt", words(200)));
    assertEquals("BUSY", generate("again").code);
    ai("cancel", null);
    first.await();
    // A changed model fails the full hash.
    bridge.modelStamp = null;
    bridge.modelLoaded = false;
    assertEquals("LOCAL_AI", generate("hello").code);
    // With the file deleted, the refusal now comes from the missing model rather than from its
    // hash.
    bridge.modelFile.delete();
    assertEquals("LOCAL_AI", generate("hello").code);
  }

  @Test
  public void cancelStopsAGenerationPartWay() throws Exception {
    installModel();
    Dart.messenger(activity).listen("cyritro/local-ai/progress", event -> {
      // This listener fires on each progress event of request r1 and sends cancel without waiting.
      // Generation therefore stops early, and the returned text is shorter than the prompt.
      if (bridge.requestId.equals("r1")) Dart.send(activity, "cyritro/local-ai", "cancel", null);
    });
    String text = (String) generate(words(200)).get("text");
    assertTrue(text.length() < words(200).length());
  }

  @Test
  public void idleModelIsParkedThenExpired() throws Exception {
    installModel();
    generate("hello there");
    // After 15 idle seconds the model is unloaded, but its bytes stay parked. After 60 seconds
    // more they are dropped, and the metrics record expired.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertFalse(bridge.modelLoaded);
    assertTrue(bridge.parkedBytes > 0);
    assertEquals("parked", idleMetrics().getString("reason"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals(0L, bridge.parkedBytes);
    assertEquals("expired", idleMetrics().getString("reason"));
  }

  @Test
  public void unloadAndDeleteModel() throws Exception {
    installModel();
    // An empty part file is left so the test can check that deleteModel removes it too.
    new RandomAccessFile(bridge.partFile, "rw").close();
    generate("hello");
    // While the model is loaded, deleteModel is refused and the file survives; once unloadModel
    // answers null, the same call succeeds.
    assertEquals("LOCAL_AI", ai("deleteModel", null).code);
    assertTrue(bridge.modelFile.exists());
    assertNull(ai("unloadModel", null).value);
    assertFalse(bridge.modelLoaded);
    assertNull(ai("deleteModel", null).value);
    assertFalse(bridge.modelFile.exists());
    assertFalse(bridge.partFile.exists());

    installModel();
    generate("hello");
    // unload and delete work as shorter names for the same actions, while an unknown method such
    // as rename is answered as not implemented.
    assertNull(ai("unload", null).value);
    assertFalse(bridge.modelLoaded);
    assertNull(ai("delete", null).value);
    assertFalse(bridge.modelFile.exists());
    assertTrue(ai("rename", null).missing);
  }

  @Test
  public void suspendAndReleaseOnPressureUnload() throws Exception {
    installModel();
    generate("hello");
    // The argument to suspend is recorded as lastSuspendReason, and the release itself is recorded
    // with reason released.
    ai("suspend", "sleep-timer");
    JSONObject metrics = idleMetrics();
    assertEquals("released", metrics.getString("reason"));
    assertEquals("sleep-timer", metrics.getString("lastSuspendReason"));
    assertFalse(bridge.modelLoaded);

    generate("hello");
    ai("releaseOnPressure", null);
    assertEquals("pressure-released", idleMetrics().getString("reason"));
    assertFalse(bridge.modelLoaded);

    generate("hello");
    // Pausing and stopping the activity suspends the bridge with reason background.
    controller.pause().stop();
    assertEquals("background", idleMetrics().getString("lastSuspendReason"));
    assertFalse(bridge.modelLoaded);
  }

  /**
   * The shadow ActivityManager is set to report the given free bytes over a fixed threshold of 64
   * MiB (64L << 20).
   */
  void memory(long available) {
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    info.availMem = available;
    info.threshold = 64L << 20;
    shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
  }

  @Test
  public void trimMemoryWeighsLevelsAndFreeMemory() throws Exception {
    installModel();
    generate("hello");
    // Trim level 20 keeps the model loaded, level 40 suspends it with reason memory:40, and level
    // 10 below releases it as pressure-released.
    activity.onTrimMemory(20);
    assertTrue(bridge.modelLoaded);
    activity.onTrimMemory(40);
    assertEquals("memory:40", idleMetrics().getString("lastSuspendReason"));
    assertFalse(bridge.modelLoaded);

    generate("hello");
    activity.onTrimMemory(10);
    assertEquals("pressure-released", idleMetrics().getString("reason"));
    assertFalse(bridge.modelLoaded);

    // While busy, plenty of memory defers the release to the end of the task.
    memory(4L << 30);
    Dart running = Dart.send(activity, "cyritro/local-ai", "generate", Map.of("prompt", words(60)));
    // The test waits for the model to load, so the trim arrives during generation rather than
    // before it.
    Dart.waitFor(() -> bridge.modelLoaded);
    activity.onTrimMemory(10);
    assertTrue(bridge.pressureReleasePending.get());
    running.await();
    assertEquals("pressure-released", idleMetrics().getString("reason"));

    // While busy, low memory suspends at once.
    memory(100L << 20);
    running = Dart.send(activity, "cyritro/local-ai", "generate", Map.of("prompt", words(200)));
    Dart.waitFor(() -> bridge.modelLoaded);
    activity.onTrimMemory(10);
    assertEquals("memory:10", bridge.suspendReason);
    // The suspension cuts the 200-word generation short, so its text is shorter than the prompt.
    assertTrue(((String) running.await().get("text")).length() < words(200).length());
  }

  @Test
  public void statusAndResumableDownloadWithHashCheck() throws Exception {
    start(null);
    // Before any download, status reports supported but not ready, with size MODEL_BYTES.
    Dart status = ai("status", null);
    assertEquals(true, status.get("supported"));
    assertEquals(false, status.get("ready"));
    assertEquals(LocalAiBridge.MODEL_BYTES, (long) status.get("size"));

    File served = Files.createTempDirectory("models").toFile();
    try (ModelHost host = new ModelHost(served)) {
      try (RandomAccessFile model = new RandomAccessFile(new File(served, "model.gguf"), "rw")) {
        model.setLength(LocalAiBridge.MODEL_BYTES);
      }
      try (RandomAccessFile part = new RandomAccessFile(bridge.partFile, "rw")) {
        // The part file is left 300,000 bytes short, so the download resumes from it instead of
        // starting over.
        part.setLength(LocalAiBridge.MODEL_BYTES - 300_000);
      }
      // The host holds after 100,000 bytes until release is counted down, so the part stops at
      // MODEL_BYTES - 200,000.
      host.holdAfter = 100_000;
      Dart download = Dart.send(activity, "cyritro/local-ai", "download", Map.of("url", "https://models.example/model.gguf"));
      Dart.waitFor(() -> bridge.partFile.length() == LocalAiBridge.MODEL_BYTES - 200_000);
      // The release comes 200 ms later from another thread, so cancel below is sent while the
      // transfer is still held.
      new Thread(() -> {
        try {
          Thread.sleep(200);
        } catch (InterruptedException ignored) {
        }
        host.release.countDown();
      }).start();
      ai("cancel", null);
      assertEquals("LOCAL_AI", download.await().code);
      // The cancelled download keeps its part, and status reports the bytes it holds.
      assertEquals(LocalAiBridge.MODEL_BYTES - 200_000, (long) ai("status", null).get("bytes"));

      // The resumed download completes the size, and the zeros fail the model's hash.
      assertEquals("LOCAL_AI", ai("download", Map.of("url", "https://models.example/model.gguf")).code);
      // The part reaches full size and progress 1.0, but because the hash fails, no model file is
      // installed.
      assertEquals(LocalAiBridge.MODEL_BYTES, bridge.partFile.length());
      assertEquals(1.0, (double) ai("status", null).get("progress"), 0.0);
      assertFalse(bridge.modelFile.exists());
    } finally {
      FileUtils.deleteRecursively(served);
    }
  }

  /**
   * The settings JSON is encoded as UTF-8 and stored as unwrapped Base64 in the local_ai_benchmark
   * extra.
   */
  static Intent benchmark(JSONObject settings) {
    return new Intent().putExtra("local_ai_benchmark",
        Base64.encodeToString(settings.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
  }

  JSONObject benchmarkOutput() throws Exception {
    File output = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local-ai-benchmark.json");
    // Busy is released just before the file is written, so wait for its content too.
    Dart.waitFor(() -> !bridge.busy.get() && output.length() > 0);
    JSONObject json = new JSONObject(Files.readString(output.toPath()));
    // The file is deleted so that the next wait treats it as unwritten until a new result arrives;
    // length() of a missing file is 0.
    output.delete();
    return json;
  }

  @Test
  public void debugBenchmarkAndVoiceQa() throws Exception {
    // A 100,000,000-byte evaluation model under local-models/evaluation is named by modelId tiny,
    // and its real sha256 goes into the settings.
    File evaluation = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local-models/evaluation/tiny.gguf");
    evaluation.getParentFile().mkdirs();
    try (RandomAccessFile model = new RandomAccessFile(evaluation, "rw")) {
      model.setLength(100_000_000L);
    }
    JSONObject settings = new JSONObject().put("prompts", new JSONArray().put("hello moon").put("good night"))
        .put("modelId", "tiny").put("bytes", 100_000_000L).put("sha256", VoiceAssetManager.digestOf(evaluation));
    start(benchmark(settings));
    JSONObject output = benchmarkOutput();
    assertTrue(output.getBoolean("ok"));
    // There is one sample for each prompt, in prompt order, and the second sample ends with
    // finishReason eos.
    assertEquals("hello moon", output.getJSONArray("samples").getJSONObject(0).getString("text"));
    assertEquals("eos", output.getJSONArray("samples").getJSONObject(1).getString("finishReason"));

    // A sha256 that differs from the file's makes the benchmark write ok false, with the error
    // IllegalArgumentException.
    controller.newIntent(benchmark(settings.put("sha256", "0".repeat(64))));
    output = benchmarkOutput();
    assertFalse(output.getBoolean("ok"));
    assertEquals("IllegalArgumentException", output.getString("error"));

    List<String> asked = new ArrayList<>();
    Dart.messenger(activity).setDartHandler("cyritro/voice-qa", (call, result) -> {
      asked.add(call.method);
      result.success("42 answers");
    });
    // The voice_qa intent makes the activity call method benchmark on cyritro/voice-qa and log
    // Dart's answer under the VoiceQa tag.
    controller.newIntent(new Intent().putExtra("voice_qa", true));
    assertEquals(List.of("benchmark"), asked);
    assertTrue(ShadowLog.getLogsForTag("VoiceQa").get(0).msg.contains("42 answers"));
  }
}
