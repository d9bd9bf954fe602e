/*
 * Hosts the Flutter UI and wires native helpers to it. configureFlutterEngine creates the voice-qa
 * channel, VoiceAssetManager, SpeechModelDownloader, LocalAiBridge and handlers for the download
 * and export channels. Download calls arrive in handleDownloadCall, which checks the task id and
 * starts, finishes or heartbeats DownloadService through its static runningService. Export results
 * return through onActivityResult, which writes the pending text to the chosen document and
 * answers the saved MethodChannel result. Lifecycle and memory callbacks pass stop, suspend and
 * release signals to the downloader and the bridge, which stay null until the engine is
 * configured.
 */
package com.cyritro.sleep_app;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import unnamed.ActivityCallHandler;
import unnamed.InvokeCallback;
import unnamed.PluginRegistrant;
import unnamed.ServiceStartPoller;
import unnamed.SpeechModelDownloader;
import unnamed.StringUtils;
import unnamed.VoiceAssetManager;

public final class MainActivity extends FlutterActivity {
  /**
   * Only results carrying this request code are handled in onActivityResult; others are ignored.
   */
  public final int exportRequestCode;
  public MethodChannel methodChannel;
  public SpeechModelDownloader speechModelDownloader;
  public LocalAiBridge localAiBridge;
  /**
   * Result and text of an export waiting on the document picker; both are cleared on the first
   * matching result so the Flutter call is answered once.
   */
  public MethodChannel.Result pendingResult;
  public String pendingExportText;

  public MainActivity() {
    exportRequestCode = 7351;
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String benchmark = intent.getStringExtra("local_ai_benchmark");
    // Benchmark extras on a new intent reach the bridge only once the engine has created it.
    if (benchmark != null && localAiBridge != null) localAiBridge.runBenchmark(benchmark);
    // The voice QA hook fires only in debuggable builds and after the channel exists.
    if (intent.getBooleanExtra("voice_qa", false) && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && methodChannel != null) {
      methodChannel.invokeMethod("benchmark", null, new InvokeCallback(1, this));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != exportRequestCode || pendingResult == null) return;
    MethodChannel.Result result = pendingResult;
    String text = pendingExportText;
    // Cleared before any exit below, so a cancelled pick or failed write leaves no stale request
    // behind.
    pendingResult = null;
    pendingExportText = null;
    Uri uri = data != null ? data.getData() : null;
    // Cancelling the picker or getting no URI answers false rather than an error.
    if (resultCode != RESULT_OK || uri == null) {
      result.success(false);
      return;
    }
    try {
      if (text == null) throw new IllegalArgumentException("Failed requirement.");
      // Mode "wt" truncates an existing document, so shorter text leaves no old tail.
      try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
        if (output == null) throw new IOException("无法打开保存位置");
        // The leading U+FEFF encodes to the UTF-8 byte order mark EF BB BF, written ahead of the
        // text.
        output.write(("\ufeff" + text).getBytes(StandardCharsets.UTF_8));
      }
      result.success(true);
    } catch (Exception error) {
      // A null text, a null stream or any write failure all become the same EXPORT error.
      result.error("EXPORT", "文本保存失败，请重新选择位置", null);
    }
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    if (localAiBridge != null) {
      Handler handler = localAiBridge.mainHandler;
      // UI_HIDDEN (20) is skipped; levels of 40 and above suspend at once; the running levels 5,
      // 10 and 15 take the finer path below.
      if (level != TRIM_MEMORY_UI_HIDDEN) {
        if (level >= TRIM_MEMORY_BACKGROUND) {
          localAiBridge.suspend("memory:" + level);
        } else if (level >= TRIM_MEMORY_RUNNING_MODERATE) {
          // Pending release and park tasks are dropped first, so the pressure path takes their
          // place.
          handler.removeCallbacks(localAiBridge.releaseTask);
          handler.removeCallbacks(localAiBridge.parkTask);
          ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
          ((ActivityManager) localAiBridge.activity.getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
          localAiBridge.pressureReleasePending.set(true);
          // While busy, only suspend when available memory is really low.
          if (localAiBridge.busy.get()) {
            // The floor is max(threshold, 192 << 20 = 201,326,592 bytes). With a 100 MiB threshold
            // and 150 MiB free, 150 < 192 MiB so a busy bridge is suspended; with 300 MiB free it
            // only records metrics.
            if (memory.availMem < Math.max(memory.threshold, 192L << 20)) {
              localAiBridge.suspend("memory:" + level);
            } else {
              localAiBridge.writeIdleMetrics("pressure-deferred:" + level);
            }
          } else {
            // When idle, the release runs on the bridge's executor instead of the main thread.
            localAiBridge.executor.execute(localAiBridge::releaseOnPressure);
          }
        }
      }
    }
    // At RUNNING_CRITICAL (15) or COMPLETE (80) and above, the downloader's blockedUntil is set 15
    // seconds past now.
    if (speechModelDownloader != null && (level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_COMPLETE)) {
      speechModelDownloader.blockedUntil = SystemClock.elapsedRealtime() + 15000L;
    }
  }

  @Override
  public void onStop() {
    // Leaving the foreground stops speech model downloads and suspends the bridge.
    if (speechModelDownloader != null) speechModelDownloader.requestStop();
    if (localAiBridge != null) localAiBridge.suspend("background");
    super.onStop();
  }

  @Override
  public void onDestroy() {
    if (speechModelDownloader != null) {
      speechModelDownloader.requestStop();
      // After shutdown the executor accepts no new tasks.
      speechModelDownloader.executor.shutdown();
    }
    super.onDestroy();
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    // Plugins are registered here only when delegate.engineFromHost is false.
    if (!delegate.engineFromHost) PluginRegistrant.registerAll(flutterEngine);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
        .deleteNotificationChannel("overnight");
    }
    BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    methodChannel = new MethodChannel(messenger, "cyritro/voice-qa");
    new VoiceAssetManager(this, flutterEngine);
    speechModelDownloader = new SpeechModelDownloader(this, flutterEngine);
    localAiBridge = new LocalAiBridge(this, flutterEngine);
    // A benchmark requested in the launch intent runs once the bridge exists; later intents go
    // through onNewIntent.
    String benchmark = getIntent().getStringExtra("local_ai_benchmark");
    if (benchmark != null && localAiBridge != null) {
      localAiBridge.runBenchmark(benchmark);
    }
    // Both channels use ActivityCallHandler, told apart by its second argument.
    new MethodChannel(messenger, "cyritro/download").setMethodCallHandler(new ActivityCallHandler(this, 0));
    new MethodChannel(messenger, "cyritro/export").setMethodCallHandler(new ActivityCallHandler(this, 1));
  }

  /**
   * Every failure, including a bad id or a second start, is caught and reported as one DOWNLOAD
   * error.
   */
  public static void handleDownloadCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
    try {
      String id = call.argument("task");
      // A missing task argument becomes the empty string, which then fails the id pattern.
      if (id == null) {
        id = "";
      }
      if (!Pattern.compile("^[a-f0-9-]{36}$").matcher(id).matches()) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      switch (call.method) {
        case "start": {
          // A start is refused while DownloadService.runningService is set.
          if (DownloadService.runningService != null) {
            throw new IllegalArgumentException("已有下载任务");
          }
          Intent service = new Intent(activity, DownloadService.class)
            .putExtra("task", id);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, a service started this way must call startForeground soon, which
            // DownloadService does in onStartCommand.
            activity.startForegroundService(service);
          } else {
            activity.startService(service);
          }
          Handler handler = new Handler(Looper.getMainLooper());
          long deadline = SystemClock.elapsedRealtime() + 5000L;
          // result is not answered here; the poller receives it with the id and a deadline 5,000
          // ms ahead.
          handler.post(new ServiceStartPoller(id, result, deadline, handler));
          return;
        }
        case "finish": {
          DownloadService service = DownloadService.runningService;
          // A finish for another task or with no running service still reports true.
          if (service != null && StringUtils.areEqual(service.taskId, id)) {
            service.stopDownload();
          }
          result.success(true);
          return;
        }
        case "heartbeat": {
          DownloadService service = DownloadService.runningService;
          boolean ok = false;
          if (service != null) {
            Integer percent = call.argument("percent");
            int value = percent != null ? percent : 0;
            // runningService is read again so a service torn down since the first read is not
            // updated.
            if (id.equals(service.taskId) && DownloadService.runningService == service) {
              service.lastHeartbeatTime = SystemClock.elapsedRealtime();
              // Values above 100 are capped, so 130 shows as 100; a missing percent counts as 0.
              service.progress = Math.min(value, 100);
              // Notifying under the same NOTIFICATION_ID replaces the foreground notification in
              // place.
              service.getSystemService(NotificationManager.class)
                .notify(DownloadService.NOTIFICATION_ID, service.buildNotification());
              ok = true;
            }
          }
          // false means there is no running service or its task id differs.
          result.success(ok);
          return;
        }
        default:
          result.notImplemented();
          return;
      }
    } catch (Exception error) {
      result.error("DOWNLOAD", "下载服务未能开启，请保持应用在前台后重试", null);
    }
  }
}
