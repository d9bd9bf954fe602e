package unnamed;

import java.net.HttpURLConnection;

/**
 * Disconnects the downloader's connection away from the thread that asked to stop.
 */
public final class w5 implements Runnable {
   public final SpeechModelDownloader downloader;
   public final HttpURLConnection connection;

   public w5(SpeechModelDownloader downloader, HttpURLConnection connection) {
      this.downloader = downloader;
      this.connection = connection;
   }

   @Override
   public void run() {
      connection.disconnect();
   }
}
