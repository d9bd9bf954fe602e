/*
 * Tests the speech-model downloader and the bundled voice assets through their channels on a real
 * MainActivity. Before each test, the gzip objects from test resources are copied to a temporary
 * folder that ModelHost serves, and remote rewrites the bundled manifest so each file's url points
 * at that host. The tests cover a full install, refusal of expired or altered manifests and
 * corrupt objects, cancel and pause with a later resume from the part file, and the memory
 * estimate with its block after a severe trim. They also check that voice assets are copied once
 * and repaired by hash.
 */
package com.cyritro.sleep_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import modelhost.ModelHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class SpeechModelTest {
  final ActivityController<MainActivity> controller = Dart.start();
  final MainActivity activity = controller.get();
  final File modelDir = activity.speechModelDownloader.modelDir;
  File served;
  ModelHost host;

  @Before
  public void serveTheModel() throws Exception {
    served = Files.createTempDirectory("models").toFile();
    // The objects are copied under asr-small-v1, the folder the host serves them from.
    for (String name : new String[] {"tokens.txt.gz", "model.bin.gz"}) {
      try (InputStream input = getClass().getResourceAsStream("/models/asr-small-v1/" + name)) {
        File target = new File(served, "asr-small-v1/" + name);
        target.getParentFile().mkdirs();
        Files.copy(input, target.toPath());
      }
    }
    host = new ModelHost(served);
  }

  @After
  public void stopHost() {
    // The host is closed before its folder is deleted.
    host.close();
    FileUtils.deleteRecursively(served);
  }

  /** The bundled manifest with urls on the model host and the given expiry. */
  JSONObject remote(long expiresAtMs) throws Exception {
    // The manifest is copied through its JSON text, so the downloader's own manifest is never
    // changed; each file's url is then built from its object name.
    JSONObject manifest = new JSONObject(activity.speechModelDownloader.manifest.toString()).put("expiresAtMs", expiresAtMs);
    JSONArray files = manifest.getJSONArray("files");
    for (int index = 0; index < files.length(); index++) {
      JSONObject file = files.getJSONObject(index);
      file.put("url", "https://models.example/" + file.getString("object"));
    }
    return manifest;
  }

  Dart speech(String method, Object arguments) {
    return Dart.call(activity, "cyritro/speech-model", method, arguments);
  }

  Dart download(JSONObject manifest) {
    return speech("download", Map.of("manifest", manifest.toString()));
  }

  Dart download() throws Exception {
    // The manifest expires 600,000 ms (ten minutes) from now.
    return download(remote(System.currentTimeMillis() + 600_000));
  }

  @Test
  public void downloadInstallsTheModelAndPrepareAnswersItsFolder() throws Exception {
    // On a fresh install nothing is downloaded, the size equals the downloader's totalBytes, and
    // prepare below is refused.
    Dart status = speech("status", null);
    assertEquals(false, status.get("ready"));
    assertEquals(0L, (long) status.get("bytes"));
    assertEquals(activity.speechModelDownloader.totalBytes, (long) status.get("size"));
    assertEquals("尚未下载", status.get("phase"));
    assertEquals("SPEECH_MODEL", speech("prepare", null).code);
    // A leftover bundled asr folder is created so the test can see the finished download remove
    // it.
    new File(activity.getFilesDir(), "bundled-voice-v2/asr").mkdirs();

    assertEquals(true, download().value);
    assertTrue(new File(modelDir, "ready.json").isFile());
    assertFalse(new File(activity.getFilesDir(), "bundled-voice-v2/asr").exists());
    status = speech("status", null);
    assertEquals(true, status.get("ready"));
    assertEquals(1.0, (double) status.get("progress"), 0.0);
    assertEquals("已就绪", status.get("phase"));
    assertEquals(modelDir.getPath(), speech("prepare", null).value);

    // A changed file of the same size fails the check and takes the model out of service.
    File tokens = new File(modelDir, "tokens.txt");
    byte[] changed = Files.readAllBytes(tokens.toPath());
    changed[0] ^= 1;
    Files.write(tokens.toPath(), changed);
    // lastModified is moved back 5,000 ms so the file's time also differs from the time it had
    // when it was checked.
    tokens.setLastModified(tokens.lastModified() - 5000);
    Dart prepare = speech("prepare", null);
    assertEquals("SPEECH_MODEL", prepare.code);
    assertEquals("语音模型校验失败，请重新下载", prepare.value);
    assertFalse(new File(modelDir, "ready.json").exists());

    // delete answers true and removes the whole model folder, while open is answered as not
    // implemented.
    assertEquals(true, speech("delete", null).value);
    assertFalse(modelDir.exists());
    assertTrue(speech("open", null).missing);
  }

  @Test
  public void refusedManifestsAndDownloads() throws Exception {
    // An expiry 1 ms in the past is refused.
    Dart expired = download(remote(System.currentTimeMillis() - 1));
    assertEquals("SPEECH_MODEL", expired.code);
    assertEquals("下载清单已过期，请重试", expired.value);

    // A changed sha256 for the first file is refused, and so is a url on a host other than
    // models.example.
    JSONObject changedHash = remote(System.currentTimeMillis() + 600_000);
    changedHash.getJSONArray("files").getJSONObject(0).put("sha256", "0".repeat(64));
    assertEquals("SPEECH_MODEL", download(changedHash).code);

    JSONObject foreignHost = remote(System.currentTimeMillis() + 600_000);
    JSONObject file = foreignHost.getJSONArray("files").getJSONObject(0);
    file.put("url", "https://elsewhere.example/" + file.getString("object"));
    assertEquals("SPEECH_MODEL", download(foreignHost).code);

    // Flipping one byte of the served object makes the download fail its hash, which leaves
    // neither a part file nor ready.json behind.
    File object = new File(served, "asr-small-v1/model.bin.gz");
    byte[] corrupt = Files.readAllBytes(object.toPath());
    corrupt[100] ^= 1;
    Files.write(object.toPath(), corrupt);
    Dart refused = download();
    assertEquals("下载文件校验失败，请继续下载", refused.value);
    assertFalse(new File(modelDir, "model.bin.gz.part").exists());
    assertFalse(new File(modelDir, "ready.json").exists());
  }

  @Test
  public void cancelPausesAndTheNextDownloadResumesFromThePartFile() throws Exception {
    // The host holds after 4,096 bytes, so the first download keeps running while the test acts on
    // it.
    host.holdAfter = 4096;
    Dart running = Dart.send(activity, "cyritro/speech-model", "download",
        Map.of("manifest", remote(System.currentTimeMillis() + 600_000).toString()));
    File part = new File(modelDir, "model.bin.gz.part");
    Dart.waitFor(() -> part.length() >= 4096);
    // A second download is refused while the first one runs, and status shows busy.
    assertEquals("SPEECH_MODEL", download().code);
    assertEquals(true, speech("status", null).get("busy"));

    assertEquals(null, speech("cancel", null).value);
    host.release.countDown();
    // Once released, the cancelled download ends as paused, and its part keeps exactly the 4,096
    // bytes already received.
    assertEquals("下载已暂停，可继续下载", running.await().value);
    assertEquals(4096, part.length());

    // Only a resumed download gets the good tail: the start the host now serves is spoiled.
    File object = new File(served, "asr-small-v1/model.bin.gz");
    try (RandomAccessFile spoiled = new RandomAccessFile(object, "rw")) {
      // Zeros now cover the first 4,096 bytes the part already holds, so a fresh download from the
      // start would fail its hash and only a resume from the part's length succeeds.
      spoiled.write(new byte[4096]);
    }
    assertEquals(true, download().value);
    assertEquals(true, speech("status", null).get("ready"));
  }

  @Test
  public void onStopPausesADownload() throws Exception {
    host.holdAfter = 4096;
    Dart running = Dart.send(activity, "cyritro/speech-model", "download",
        Map.of("manifest", remote(System.currentTimeMillis() + 600_000).toString()));
    Dart.waitFor(() -> new File(modelDir, "model.bin.gz.part").length() >= 4096);
    // Pausing and stopping the activity sets paused, and once the host is released the held
    // download ends with SPEECH_MODEL.
    controller.pause().stop();
    host.release.countDown();
    assertEquals("SPEECH_MODEL", running.await().code);
    assertTrue(activity.speechModelDownloader.paused.get());
  }

  @Test
  public void memoryIsBlockedForFifteenSecondsAfterASevereTrim() {
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    // The device reports 8 GiB free over a 256 MiB threshold.
    info.availMem = 8L << 30;
    info.threshold = 256L << 20;
    ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(manager).setMemoryInfo(info);

    // The required bytes depend on audioSeconds: 6 s needs 2056 MiB, 40 s needs 2824 MiB, and no
    // value needs 1800 MiB; all fit in the 8 GiB free.
    Dart memory = speech("memory", Map.of("audioSeconds", 6));
    assertEquals(8L << 30, (long) memory.get("availableBytes"));
    assertEquals(2056L << 20, (long) memory.get("requiredBytes"));
    assertEquals(true, memory.get("enough"));
    assertEquals(2824L << 20, (long) speech("memory", Map.of("audioSeconds", 40)).get("requiredBytes"));
    assertEquals(1800L << 20, (long) speech("memory", Map.of()).get("requiredBytes"));

    // Trim level 80 makes enough false even with 8 GiB free, until 15 seconds pass; level 40 never
    // blocks it.
    activity.onTrimMemory(80);
    assertEquals(false, speech("memory", Map.of()).get("enough"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals(true, speech("memory", Map.of()).get("enough"));
    activity.onTrimMemory(40);
    assertEquals(true, speech("memory", Map.of()).get("enough"));
  }

  @Test
  public void voiceAssetsAreCopiedOnceAndCheckedByHash() throws Exception {
    File root = new File(activity.getFilesDir(), "bundled-voice-v2");
    // prepare with group asr copies only that group under bundled-voice-v2 and answers the root
    // path; the copy matches the asset byte for byte, and no tts folder is made.
    Dart asr = Dart.call(activity, "cyritro/voice-assets", "prepare", Map.of("group", "asr"));
    assertEquals(root.getPath(), asr.value);
    File copy = new File(root, "asr/vad.txt");
    byte[] bundled;
    try (InputStream input = activity.getAssets().open("flutter_assets/assets/voice/asr/vad.txt")) {
      bundled = input.readAllBytes();
    }
    assertArrayEquals(bundled, Files.readAllBytes(copy.toPath()));
    assertFalse(new File(root, "tts").exists());

    // A copy whose content still matches is left alone, as its unchanged lastModified shows.
    copy.setLastModified(1_000_000L);
    Dart.call(activity, "cyritro/voice-assets", "prepare", Map.of("group", "asr"));
    assertEquals(1_000_000L, copy.lastModified());

    // A changed copy is replaced with the bundled bytes on the next prepare.
    byte[] changed = bundled.clone();
    changed[0] ^= 1;
    Files.write(copy.toPath(), changed);
    Dart.call(activity, "cyritro/voice-assets", "prepare", Map.of("group", "asr"));
    assertArrayEquals(bundled, Files.readAllBytes(copy.toPath()));

    assertEquals(root.getPath(), Dart.call(activity, "cyritro/voice-assets", "prepare", Map.of("group", "tts")).value);
    assertTrue(new File(root, "tts/voice.txt").isFile());
    // An unknown group or a missing one is refused with VOICE_ASSETS, and list is answered as not
    // implemented.
    assertEquals("VOICE_ASSETS", Dart.call(activity, "cyritro/voice-assets", "prepare", Map.of("group", "music")).code);
    assertEquals("VOICE_ASSETS", Dart.call(activity, "cyritro/voice-assets", "prepare", Map.of()).code);
    assertTrue(Dart.call(activity, "cyritro/voice-assets", "list", null).missing);
  }
}
