/*
 * Polls on the given handler until DownloadService reports the expected task as running, then
 * replies true. If the deadline passes first, it replies with the DOWNLOAD error. Each result is
 * answered exactly once, because rescheduling happens only when neither reply was sent.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import com.cyritro.sleep_app.DownloadService;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a download start once DownloadService runs the task, or the DOWNLOAD error past the
 * deadline.
 */
public final class ServiceStartPoller implements Runnable {
   public final String task;
   public final MethodChannel.Result result;
   public final long deadline;
   public final Handler handler;

   public ServiceStartPoller(String task, MethodChannel.Result result, long deadline, Handler handler) {
      this.task = task;
      this.result = result;
      this.deadline = deadline;
      this.handler = handler;
   }

   @Override
   public void run() {
      // The running service is read fresh on every poll, since it may start between checks.
      DownloadService service = DownloadService.runningService;
      if (service != null && task.equals(service.taskId)) {
         result.success(true);
      } else if (SystemClock.elapsedRealtime() >= deadline) {
         result.error("DOWNLOAD", "下载服务未能开启，请保持应用在前台后重试", null);
      } else {
         // Tries again in 100 ms. With a deadline 5000 ms away, that is about 50 checks.
         handler.postDelayed(this, 100L);
      }
   }
}
