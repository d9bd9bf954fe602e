/*
 * Drives the download and export channels through a real MainActivity under Robolectric. The tests
 * cover the service start handshake, heartbeats, pausing, the watchdog limits and the document
 * export. Starting plays the system's part: the test reads the started intent and builds the
 * service from it itself, which is when the waiting start reply can succeed.
 */
package com.cyritro.sleep_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
  /**
   * Start accepts only this well-formed lowercase form; an uppercase copy of the same task is
   * refused below.
   */
  static final String TASK = "0f8e1c2a-3b4d-4e5f-8a9b-0c1d2e3f4a5b";
  static final String OTHER = "11111111-2222-3333-4444-555555555555";
  /**
   * Each test gets a fresh activity with its engine and channels set up.
   */
  final MainActivity activity = Dart.start().get();

  @After
  public void clearService() {
    // The running service is static, so it is cleared to keep one test's service from reaching the
    // next.
    DownloadService.runningService = null;
  }

  Dart download(String method, Map<String, Object> arguments) {
    return Dart.call(activity, "cyritro/download", method, arguments);
  }

  /** Starts a download the way the system would: the started intent builds the service. */
  DownloadService start() {
    // Sent without waiting, because the reply comes only once the service below runs the task.
    Dart reply = Dart.send(activity, "cyritro/download", "start", Map.of("task", TASK));
    Intent intent = shadowOf(activity).getNextStartedService();
    assertEquals(TASK, intent.getStringExtra("task"));
    // startCommand makes the service register as running, which the poller then sees.
    DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    assertEquals(Boolean.TRUE, reply.await().value);
    return service;
  }

  static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void startHeartbeatAndFinish() {
    DownloadService service = start();
    assertSame(service, DownloadService.runningService);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("暂停下载", notification.actions[0].title.toString());

    // A percent of 150 is clamped to 100 in both the field and the notification.
    assertEquals(true, download("heartbeat", Map.of("task", TASK, "percent", 150)).value);
    assertEquals(100, service.progress);
    assertEquals(100, shadowOf(service.buildNotification()).getProgress());
    // A heartbeat for another task answers false and leaves the progress alone.
    assertEquals(false, download("heartbeat", Map.of("task", OTHER, "percent", 5)).value);
    assertEquals(100, service.progress);

    assertEquals(true, download("finish", Map.of("task", TASK)).value);
    assertNull(DownloadService.runningService);
    assertTrue(shadowOf(service).isStoppedBySelf());
    // After finish there is no running service, so even the right task's heartbeat answers false.
    assertEquals(false, download("heartbeat", Map.of("task", TASK, "percent", 5)).value);
  }

  @Test
  public void badStartsAnswerTheDownloadError() {
    // Bad ids, a missing task and a second task while one runs are all answered with the DOWNLOAD
    // error.
    assertEquals("DOWNLOAD", download("start", Map.of("task", "not-a-task")).code);
    assertEquals("DOWNLOAD", download("start", Map.of()).code);
    assertEquals("DOWNLOAD", download("start", Map.of("task", TASK.toUpperCase())).code);
    start();
    assertEquals("DOWNLOAD", download("start", Map.of("task", OTHER)).code);
    // Methods the download channel does not know are answered with notImplemented.
    assertTrue(download("resume", Map.of("task", TASK)).missing);
  }

  @Test
  public void aServiceThatNeverStartsAnswersTheErrorPastTheDeadline() {
    Dart reply = Dart.send(activity, "cyritro/download", "start", Map.of("task", TASK));
    // Not answered at 4.9 s but answered by 5.1 s, which pins the start deadline between the two.
    idle(4900);
    assertFalse(reply.done);
    idle(200);
    assertEquals("DOWNLOAD", reply.code);
  }

  @Test
  public void pauseStopsOnlyItsOwnTask() {
    DownloadService service = start();
    Intent pause = new Intent(activity, DownloadService.class).setAction("PAUSE");
    // A pause for another task leaves the service running.
    service.onStartCommand(pause.putExtra("task", OTHER), 0, 2);
    assertSame(service, DownloadService.runningService);
    service.onStartCommand(pause.putExtra("task", TASK), 0, 3);
    assertNull(DownloadService.runningService);
  }

  @Test
  public void watchdogStopsWithoutHeartbeatOrAfterAnHour() {
    DownloadService service = start();
    // The heartbeat at 9 s restarts the timer: 9 s later the service still runs, and at 10.1 s
    // without a heartbeat it stops.
    idle(9000);
    download("heartbeat", Map.of("task", TASK, "percent", 10));
    idle(9000);
    assertSame(service, DownloadService.runningService);
    idle(1100);
    assertNull(DownloadService.runningService);

    service = start();
    // Pushing the start time back a full active limit makes the next watchdog check stop the
    // service despite fresh heartbeats.
    service.startTime -= DownloadService.ACTIVE_TIMEOUT_MS;
    download("heartbeat", Map.of("task", TASK, "percent", 10));
    idle(10_100);
    assertNull(DownloadService.runningService);

    service = start();
    // A system timeout also stops the download.
    service.onTimeout(1, 0);
    assertNull(DownloadService.runningService);
  }

  /** Asks for the export, then plays the document picker with the given answer. */
  Dart saveText(int resultCode, Uri uri) {
    Dart reply = Dart.send(activity, "cyritro/export", "saveText", Map.of("text", "晚安", "fileName", "night.txt"));
    assertFalse(reply.done);
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
    assertEquals("text/plain", pick.getType());
    assertEquals("night.txt", pick.getStringExtra(Intent.EXTRA_TITLE));
    // Plays the picker's answer: a result code and, unless uri is null, an intent carrying the
    // chosen document.
    shadowOf(activity).receiveResult(pick, resultCode, uri == null ? null : new Intent().setData(uri));
    return reply.await();
  }

  @Test
  public void exportWritesTheTextWithAByteOrderMark() throws IOException {
    File file = File.createTempFile("night", ".txt");
    assertEquals(true, saveText(Activity.RESULT_OK, Uri.fromFile(file)).value);
    // The saved file begins with U+FEFF before the text.
    assertEquals("\ufeff晚安", Files.readString(file.toPath(), StandardCharsets.UTF_8));
  }

  @Test
  public void exportAnswersFalseOnCancelAndTheErrorOnAFailedWrite() {
    assertEquals(false, saveText(Activity.RESULT_CANCELED, null).value);

    Uri uri = Uri.parse("content://documents/locked.txt");
    // A stream whose every write throws stands in for a document that cannot be written.
    shadowOf(activity.getContentResolver()).registerOutputStream(uri, new OutputStream() {
      @Override
      public void write(int value) throws IOException {
        throw new IOException("read-only");
      }
    });
    assertEquals("EXPORT", saveText(Activity.RESULT_OK, uri).code);
    // The export channel serves only saveText; other methods get notImplemented.
    assertTrue(Dart.call(activity, "cyritro/export", "open", null).missing);
  }
}
