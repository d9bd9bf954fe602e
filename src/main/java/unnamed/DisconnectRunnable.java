/*
 * Calls HttpURLConnection.disconnect on whatever thread runs it. This lets the stop request hand
 * the disconnect to another thread.
 */
package unnamed;

import java.net.HttpURLConnection;

/**
 * Disconnects the downloader's connection away from the thread that asked to stop.
 */
public final class DisconnectRunnable implements Runnable {
   public final SpeechModelDownloader downloader;
   public final HttpURLConnection connection;

   public DisconnectRunnable(SpeechModelDownloader downloader, HttpURLConnection connection) {
      this.downloader = downloader;
      this.connection = connection;
   }

   @Override
   public void run() {
      connection.disconnect();
   }
}
