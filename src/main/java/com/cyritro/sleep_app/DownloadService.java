/*
 * Keeps one offline sound download alive as a foreground service tied to a single task id, while
 * the Flutter side feeds it progress. A start intent with a valid id records the service in the
 * static runningService, shows the ongoing notification, takes a partial wake lock and schedules
 * timeoutRunnable. MainActivity's heartbeat calls then update lastHeartbeatTime and progress
 * through that static field. stopDownload is the shared teardown, reached from the notification's
 * pause action, a finish call, a system timeout or a failed start, and onDestroy repeats its
 * release steps.
 */
package com.cyritro.sleep_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.regex.Pattern;

import unnamed.NotificationBuilderCompat;
import unnamed.StringUtils;
import unnamed.WatchdogRunnable;

public final class DownloadService extends Service {
  /**
   * Non-null only between a successful start and teardown; MainActivity reads it to refuse a
   * second start and to route finish and heartbeat calls.
   */
  public static DownloadService runningService;

  /**
   * One hour; the wake lock is held for this plus one more minute.
   */
  public static final long ACTIVE_TIMEOUT_MS = 60 * 60 * 1000L;
  public static final long HEARTBEAT_TIMEOUT_MS = 10_000L;
  static final int NOTIFICATION_ID = 7402;
  private static final int PAUSE_REQUEST_CODE = 7403;

  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Posted on the main handler HEARTBEAT_TIMEOUT_MS after start and removed in both teardown
   * paths.
   */
  public final WatchdogRunnable timeoutRunnable = new WatchdogRunnable(0, this);
  public PowerManager.WakeLock wakeLock;
  public String taskId = "";
  public long startTime;
  public long lastHeartbeatTime;
  public int progress;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A pause intent comes from the notification action, so intent is non-null inside this branch.
    // It stops only when its task id matches the current one, so a leftover action from an earlier
    // task does nothing.
    if (StringUtils.areEqual(intent != null ? intent.getAction() : null, "PAUSE")) {
      if (StringUtils.areEqual(intent.getStringExtra("task"), taskId)) stopDownload();
      return START_NOT_STICKY;
    }
    String id = intent != null ? intent.getStringExtra("task") : null;
    // Task ids are lowercase UUID strings.
    if (!(id != null && Pattern.compile("^[a-f0-9-]{36}$").matcher(id).matches())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Android keeps one instance of a service, so a second start while a task runs arrives here
    // and is ignored, and taskId keeps the first task's id.
    if (runningService != null) return START_NOT_STICKY;
    // Fields are set before startForeground so buildNotification puts the current id into the
    // pause intent.
    taskId = id;
    runningService = this;
    startTime = SystemClock.elapsedRealtime();
    lastHeartbeatTime = startTime;
    try {
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
          new NotificationChannel(
            "offline_download",
            "离线声音下载",
            NotificationManager.IMPORTANCE_LOW
          )
        );
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The three-argument form, which declares the data-sync type, exists only from Q on.
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(NOTIFICATION_ID, buildNotification());
      }
      PowerManager.WakeLock lock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CyriTro:Download");
      // The timeout is 3,600,000 + 60,000 = 3,660,000 ms, so the lock lets go on its own after 61
      // minutes even if no teardown runs.
      lock.acquire(ACTIVE_TIMEOUT_MS + 60_000L);
      wakeLock = lock;
      handler.postDelayed(timeoutRunnable, HEARTBEAT_TIMEOUT_MS);
    } catch (Exception error) {
      // Any failure here, such as startForeground being refused, clears runningService so a later
      // start is not blocked.
      stopDownload();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    stopDownload();
  }

  /**
   * Order: cancel the scheduled runnable, release the wake lock, clear the static reference, then
   * remove the notification and stop. A repeated call finds wakeLock null and skips the release.
   */
  public void stopDownload() {
    handler.removeCallbacks(timeoutRunnable);
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    runningService = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  public Notification buildNotification() {
    PendingIntent openIntent = PendingIntent.getActivity(
      this,
      7402,
      new Intent(this, MainActivity.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // A fixed request code with FLAG_UPDATE_CURRENT makes each rebuild replace the extras, so the
    // pause action always carries the current taskId.
    PendingIntent pauseIntent = PendingIntent.getService(
      this,
      PAUSE_REQUEST_CODE,
      new Intent(this, DownloadService.class).setAction("PAUSE").putExtra("task", taskId),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? NotificationBuilderCompat.create(this)
      : new Notification.Builder(this);
    // With progress 42 both the text and the bar show 42 out of 100; setOnlyAlertOnce keeps the
    // frequent heartbeat rebuilds silent.
    return builder
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle("离线声音下载中")
      .setContentText("已下载 " + progress + "% \u00b7 点击返回查看")
      .setContentIntent(openIntent)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setProgress(100, progress, false)
      .addAction(new Notification.Action.Builder(null, "暂停下载", pauseIntent).build())
      .build();
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacks(timeoutRunnable);
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    // Clears the static field only if it still points at this instance.
    if (runningService == this) runningService = null;
    super.onDestroy();
  }
}
