/*
 * Checks a running download for a missing heartbeat or an overlong run and stops it when either
 * limit is reached. It re-posts itself on the service's handler exactly when the last heartbeat
 * would go stale.
 */
package unnamed;

import android.os.SystemClock;

import com.cyritro.sleep_app.DownloadService;

/**
 * Stops the download when no heartbeat came for HEARTBEAT_TIMEOUT_MS or the run is
 * ACTIVE_TIMEOUT_MS old; otherwise checks again when the last heartbeat would go stale.
 */
public final class WatchdogRunnable implements Runnable {
   public final int kind;
   public final DownloadService service;

   public WatchdogRunnable(int kind, DownloadService service) {
      this.kind = kind;
      this.service = service;
   }

   @Override
   public void run() {
      long now = SystemClock.elapsedRealtime();
      long heartbeatAge = now - service.lastHeartbeatTime;
      if (heartbeatAge >= DownloadService.HEARTBEAT_TIMEOUT_MS || now - service.startTime >= DownloadService.ACTIVE_TIMEOUT_MS) {
         service.stopDownload();
      } else {
         // For example, with a 10000 ms timeout and a heartbeat 3000 ms old, the next check comes
         // 7000 ms later.
         service.handler.postDelayed(this, DownloadService.HEARTBEAT_TIMEOUT_MS - heartbeatAge);
      }
   }
}
