/*
 * Either runs generation (kind 1) or downloads the model into the part file with HTTP range
 * resume, then checks it and renames it into place. Bytes go straight from the connection into a
 * RandomAccessFile at the current offset. Progress is updated after each write, and the bridge's
 * cancelled flag is checked before each read. Any failure leaves the part file, so a later call
 * resumes from its length.
 */
package unnamed;

import com.cyritro.sleep_app.LocalAiBridge;

import io.flutter.plugin.common.MethodCall;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A LocalAiBridge task for a channel call: kind 1 generates, kind 0 downloads the model.
 */
public final class BridgeCallAction implements BridgeTask {
   public final LocalAiBridge bridge;
   public final MethodCall call;
   public final int kind;

   public BridgeCallAction(LocalAiBridge bridge, MethodCall call, int kind) {
      this.bridge = bridge;
      this.call = call;
      this.kind = kind;
   }

   @Override
   public Object run() throws Exception {
      if (kind == 1) return bridge.generate(call);
      bridge.deleteLegacyModel();
      // A partial file longer than the model cannot be resumed.
      if (bridge.partFile.length() > LocalAiBridge.MODEL_BYTES) bridge.partFile.delete();
      // The resume point is the length of the part file. For example, a 300-byte part file sends
      // Range bytes=300-.
      long offset = bridge.partFile.length();
      HttpURLConnection connection = (HttpURLConnection) new URL((String) call.argument("url")).openConnection();
      // The open connection is exposed on the bridge while the download runs and is cleared in the
      // finally block.
      bridge.activeConnection = connection;
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(20000);
      // Asks for identity encoding, so the bytes received match file bytes and the length checks
      // hold.
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (offset > 0L) connection.setRequestProperty("Range", "bytes=" + offset + "-");
      try {
         // A 200 resends the whole file, a 206 the missing tail; anything else keeps the part file.
         int response = connection.getResponseCode();
         // On a 200 the offset resets to 0, and setLength below truncates the old part file.
         if (response == 200) offset = 0L;
         else if (response != 206) throw new IllegalStateException("模型下载连接已断开，请继续下载");
         try (InputStream input = connection.getInputStream();
               RandomAccessFile file = new RandomAccessFile(bridge.partFile, "rw")) {
            // Truncating to the offset drops any bytes past the resume point before writing.
            file.setLength(offset);
            file.seek(offset);
            byte[] buffer = new byte[65536];
            while (true) {
               // Pausing throws out of the loop; the bytes written so far stay for the next
               // resume.
               if (bridge.cancelled.get()) throw new IllegalStateException("已暂停");
               int read = input.read(buffer);
               if (read < 0) break;
               offset += read;
               // Stops a server that sends more than the model's size before any excess reaches
               // the file.
               if (offset > LocalAiBridge.MODEL_BYTES) throw new IllegalArgumentException("Failed requirement.");
               file.write(buffer, 0, read);
               bridge.progress = (double) offset / LocalAiBridge.MODEL_BYTES;
            }
         }
      } finally {
         connection.disconnect();
         bridge.activeConnection = null;
      }
      // A stream that ends early fails here but keeps the part file, so a later call resumes from
      // its length.
      if (offset != LocalAiBridge.MODEL_BYTES) throw new IllegalArgumentException("Failed requirement.");
      bridge.verifyChecksum(bridge.partFile, LocalAiBridge.MODEL_SHA256);
      // The model file appears only after the size and checksum checks both pass.
      if (!bridge.partFile.renameTo(bridge.modelFile)) throw new IllegalStateException("Check failed.");
      return true;
   }
}
