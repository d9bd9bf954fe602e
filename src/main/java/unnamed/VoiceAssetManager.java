/*
 * Serves the voice asset channel and supplies the shared tools for copying assets into app
 * storage. File work goes to one background thread, while replies use the main handler. Recorded
 * stamps let an unchanged copy skip re-hashing.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyritro.sleep_app.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Copies the bundled voice assets into app storage on request of cyritro/voice-assets.
 */
public final class VoiceAssetManager {
   /**
    * One thread, so copy and hash jobs run in order and never overlap.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * Path to "sha256:bytes:lastModified" of every copy already checked, so a second prepare skips
    * the hash.
    */
   public static final ConcurrentHashMap<String, String> fileStamps = new ConcurrentHashMap<>();
   public final Context context;
   public final Handler mainHandler = new Handler(Looper.getMainLooper());

   public VoiceAssetManager(MainActivity activity, FlutterEngine engine) {
      this.context = activity.getApplicationContext();
      // The channel gets a MethodCallHandler of kind 3 that holds this manager.
      new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "cyritro/voice-assets")
            .setMethodCallHandler(new MethodCallHandler(3, this));
   }

   /**
    * Streams the file through SHA-256 in 64 KiB chunks, so a large file is never held in memory
    * whole.
    */
   public static String digestOf(File file) throws IOException, NoSuchAlgorithmException {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (FileInputStream input = new FileInputStream(file)) {
         byte[] buffer = new byte[65536];
         for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
            digest.update(buffer, 0, read);
         }
      }
      // Gives 64 lowercase hex characters, two for each of the 32 digest bytes.
      return HexEncoder.encode(digest.digest(), "", new ValueTransform());
   }
}
