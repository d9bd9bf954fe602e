/*
 * Downloads, unpacks and checks a speech-recognition model described by a JSON manifest bundled in
 * the Flutter assets, and registers a method channel handler for it. The constructor reads the
 * manifest, fixes the model directory and sums the expected download size. downloadFromManifest
 * checks a remote manifest against the bundled one. For each file it resumes or fetches gzip data
 * into a .gz.part file, checks its SHA-256, unpacks into a .install file, renames it into place,
 * and finally writes ready.json. Progress, status and the active connection are volatile so other
 * threads can read them, and requestStop can cut a running transfer.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.cyritro.sleep_app.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import kotlin.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpeechModelDownloader {
   /**
    * Bundled manifest; its id and per-file fields are the reference that every remote manifest
    * must match exactly.
    */
   public final JSONObject manifest;
   public final JSONArray fileEntries;
   /**
    * Files live under filesDir/voice-models/<manifest id>, and resolveFile keeps each entry inside
    * this directory.
    */
   public final File modelDir;
   public final Context context;
   public final Handler mainHandler;
   public final ExecutorService executor;
   public final AtomicBoolean started;
   /**
    * Set by requestStop; every read loop polls it through checkNotPaused, so work stops within one
    * 64 KiB buffer.
    */
   public final AtomicBoolean paused;
   /**
    * Sum of downloadBytes over all entries, so progress is measured in compressed bytes, not
    * unpacked bytes.
    */
   public final long totalBytes;
   /**
    * Reset to zero for each download call; grows only by the resumed offset when a ranged request
    * succeeds.
    */
   public long completedBytes;
   public long sessionBytes;
   /**
    * Compressed bytes accounted for so far. For example, with files of 100 and 50 bytes, the first
    * done and 20 bytes of the second written, it reads 120.
    */
   public volatile long progressBytes;
   public volatile long blockedUntil;
   public volatile String statusText;
   /**
    * Kept so requestStop can disconnect a blocked transfer from another thread; cleared in the
    * finally after each download.
    */
   public volatile HttpURLConnection activeConnection;
   /**
    * Stamp string recorded after the last full install or hash check; verifyModel skips hashing
    * while a fresh stamp equals it. Starts empty.
    */
   public String verifiedDigest;

   /**
    * Every field is set before the channel handler receives this object; any failure, including a
    * missing asset or bad JSON, leaves the constructor unchecked via sneakyThrow.
    */
   public SpeechModelDownloader(MainActivity activity, FlutterEngine engine) {
      try {
         this.context = activity.getApplicationContext();
         this.mainHandler = new Handler(Looper.getMainLooper());
         this.executor = Executors.newSingleThreadExecutor();
         this.started = new AtomicBoolean(false);
         this.paused = new AtomicBoolean(false);
         AssetManager assetManager = this.context.getAssets();
         InputStream inputStream = assetManager.open("flutter_assets/assets/voice/asr-download.json");
         Charset charset = StandardCharsets.UTF_8;
         InputStreamReader streamReader = new InputStreamReader(inputStream, charset);
         BufferedReader reader = new BufferedReader(streamReader, 8192);

         JSONObject json;
         try {
            // On a read or parse failure the reader is closed with that error kept as the primary
            // one, then the error is rethrown.
            json = new JSONObject(ReaderUtils.readText(reader));
         } catch (Throwable e) {
            try {
               throw e;
            } finally {
               CloseableUtils.closeFinally(reader, e);
            }
         }

         reader.close();
         this.manifest = json;
         this.fileEntries = this.manifest.getJSONArray("files");
         this.modelDir = new File(this.context.getFilesDir(), "voice-models/" + this.manifest.getString("id"));
         this.statusText = "尚未下载";
         this.verifiedDigest = "";
         // A missing downloadBytes field in any entry throws JSONException and aborts
         // construction.
         Iterator iterator = Ranges.until(0, this.fileEntries.length()).iterator();
         long sum = 0L;

         while (true) {
            IntProgressionIterator rangeIterator = (IntProgressionIterator) iterator;
            if (!rangeIterator.hasNext) {
               break;
            }
            sum += this.fileEntries.getJSONObject(rangeIterator.nextInt()).getLong("downloadBytes");
         }

         this.totalBytes = sum;
         new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "cyritro/speech-model")
               .setMethodCallHandler(new MethodCallHandler(5, this));
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Turns a pause into a CancellationError at a buffer boundary, leaving finished files and
    * partial downloads on disk for a later resume.
    */
   public final void checkNotPaused() throws CancellationError {
      if (this.paused.get()) {
         throw new CancellationError("下载已暂停");
      }
   }

   /**
    * Hashes the file in 64 KiB chunks, checking the pause flag before each read; the string from
    * HexEncoder is compared with manifest sha256 values, so both must use the same format.
    */
   public final String computeSha256(File file) throws IOException, NoSuchAlgorithmException, CancellationError {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      FileInputStream stream = new FileInputStream(file);

      try {
         byte[] buffer = new byte[65536];

         while (true) {
            this.checkNotPaused();
            int read = stream.read(buffer);
            if (read < 0) {
               break;
            }

            digest.update(buffer, 0, read);
         }
      } catch (Throwable e) {
         try {
            throw e;
         } finally {
            CloseableUtils.closeFinally(stream, e);
         }
      }

      stream.close();
      byte[] hash = digest.digest();
      return HexEncoder.encode(hash, "", new ValueTransform());
   }

   /**
    * The bundled manifest decides what is installed and the remote one supplies the URLs and
    * expiry; every compared field must agree or the call fails. Files already installed with the
    * right size and digest are skipped, and the rest resume from their .gz.part file.
    */
   public final void downloadFromManifest(JSONObject remoteManifest) throws IOException, URISyntaxException,
         NoSuchAlgorithmException, JSONException, CancellationError {
      try {
         if (!StringUtils.areEqual(remoteManifest.getString("id"), this.manifest.getString("id"))) {
            Checks.throwIllegalArgument("Failed requirement.");
            return;
         }
         // An expired manifest is reported as a retryable cancellation before any disk work.
         if (remoteManifest.getLong("expiresAtMs") <= System.currentTimeMillis()) {
            throw new CancellationError("下载清单已过期，请重试");
         }
         JSONArray remoteFiles = remoteManifest.getJSONArray("files");
         // Entry counts must match before entries are paired by file name below.
         if (remoteFiles.length() != this.fileEntries.length()) {
            Checks.throwIllegalArgument("Failed requirement.");
            return;
         }
         this.modelDir.mkdirs();
         // Start from what is already on disk so progress does not fall back to zero on a resume.
         this.progressBytes = this.calculateDownloadedBytes();
         this.completedBytes = 0L;
         this.sessionBytes = 0L;
         int count = this.fileEntries.length();
         // Sum of downloadBytes for files finished in this loop; the base to which the current
         // file's offset is added.
         long previousBytes = 0L;
         for (int index = 0; index < count; index++) {
            this.checkNotPaused();
            JSONObject item = this.fileEntries.getJSONObject(index);
            File output = this.resolveFile(item);

            // Remote entries are copied into a list again for each bundled file and then paired by
            // the file field.
            IntRange range = Ranges.until(0, remoteFiles.length());
            ArrayList remoteItems = new ArrayList<>(Iterables.collectionSizeOrDefault(range));
            Iterator iterator = range.iterator();
            while (true) {
               IntProgressionIterator rangeIterator = (IntProgressionIterator) iterator;
               if (!rangeIterator.hasNext) {
                  break;
               }
               remoteItems.add(remoteFiles.getJSONObject(rangeIterator.nextInt()));
            }

            // Exactly one remote entry must describe this file.
            int size = remoteItems.size();
            int position = 0;
            boolean found = false;
            Object match = null;
            while (position < size) {
               Object candidate = remoteItems.get(position);
               position++;
               if (StringUtils.areEqual(((JSONObject) candidate).getString("file"), item.getString("file"))) {
                  // A second match throws rather than picking either one.
                  if (found) {
                     Checks.throwIllegalArgument("Collection contains more than one matching element.");
                     return;
                  }
                  match = candidate;
                  found = true;
               }
            }
            if (!found) {
               throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            JSONObject remoteItem = (JSONObject) match;

            // Both digests and the object path must equal the bundled values, so only the URL and
            // expiry are taken from the remote entry.
            for (String key : Arrays.asList("sha256", "downloadSha256", "object")) {
               if (!StringUtils.areEqual(remoteItem.getString(key), item.getString(key))) {
                  Checks.throwIllegalArgument("Failed requirement.");
                  return;
               }
            }
            for (String key : Arrays.asList("bytes", "downloadBytes")) {
               if (remoteItem.getLong(key) != item.getLong(key)) {
                  Checks.throwIllegalArgument("Failed requirement.");
                  return;
               }
            }

            URI url = new URI(remoteItem.getString("url"));
            // Only HTTPS from the model host, on the default port, for this entry's object.
            if (!StringUtils.areEqual(url.getScheme(), "https")
                  || !StringUtils.areEqual(url.getHost(), "models.example")
                  || url.getUserInfo() != null
                  || url.getPort() != -1 && url.getPort() != 443
                  || !StringUtils.areEqual(url.getPath(), "/" + item.getString("object"))) {
               Checks.throwIllegalArgument("Failed requirement.");
               return;
            }
            long downloadBytes = item.getLong("downloadBytes");
            long targetBytes = item.getLong("bytes");
            // Zero or negative sizes are rejected, because later steps treat a file of matching
            // length as complete.
            if (downloadBytes <= 0L || targetBytes <= 0L) {
               Checks.throwIllegalArgument("Failed requirement.");
               return;
            }
            // A file already installed with the right size and digest counts as done. Its download
            // size still goes into previousBytes so progress stays continuous. This costs one full
            // read of each installed file.
            if (output.isFile()
                  && output.length() == targetBytes
                  && this.computeSha256(output).equals(item.getString("sha256"))) {
               previousBytes += downloadBytes;
               continue;
            }
            // Compressed bytes go to name.gz.part and unpacked bytes to name.install; only a fully
            // verified install is renamed to the real name.
            File downloadFile = new File(output.getPath() + ".gz.part");
            File installFile = new File(output.getPath() + ".install");
            output.getParentFile().mkdirs();
            // A leftover install file from an earlier attempt is removed before unpacking can
            // start again.
            installFile.delete();
            // A partial file longer than the expected download cannot be a prefix of it, so it is
            // dropped and fetched from scratch.
            if (downloadFile.length() > downloadBytes) {
               downloadFile.delete();
            }
            // Keep 32 MiB free beyond the remaining download and the unpacked file.
            if (this.context.getFilesDir().getUsableSpace() < downloadBytes - downloadFile.length() + targetBytes + 0x2000000L) {
               throw new CancellationError("可用空间不足，请清理后继续下载");
            }
            // A partial file that already equals downloadBytes skips the network and goes straight
            // to verification.
            if (downloadFile.length() < downloadBytes) {
               this.statusText = "正在下载";
               // Resume from the end of the partial file when possible.
               long offset = downloadFile.length();
               URLConnection urlConnection = url.toURL().openConnection();
               HttpURLConnection connection = (HttpURLConnection) urlConnection;
               this.activeConnection = connection;
               // Redirects are not followed, so a 3xx arrives as a non-200/206 code and is
               // reported as a dropped connection.
               connection.setInstanceFollowRedirects(false);
               connection.setConnectTimeout(20000);
               connection.setReadTimeout(20000);
               // Asks for the bytes unmodified so that Content-Length and byte ranges refer to the
               // stored gzip object.
               connection.setRequestProperty("Accept-Encoding", "identity");
               if (offset > 0L) {
                  // Open-ended range from the current partial length, for example bytes=4096-
                  // after 4096 bytes.
                  connection.setRequestProperty("Range", "bytes=" + offset + "-");
               }
               try {
                  // A 200 sends the whole object, so offset resets and the partial is overwritten.
                  // A 206 is a resume and needs an exact Content-Range. Any other code is a
                  // retryable cancellation.
                  int response = connection.getResponseCode();
                  if (response != 200) {
                     if (response != 206) {
                        throw new CancellationError("模型下载连接已断开，请继续下载");
                     }
                     // For offset 4096 and downloadBytes 10000, the header must read bytes
                     // 4096-9999/10000.
                     if (!StringUtils.areEqual(connection.getHeaderField("Content-Range"),
                           "bytes " + offset + "-" + (downloadBytes - 1L) + "/" + downloadBytes)) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     this.completedBytes += offset;
                  } else {
                     offset = 0L;
                  }
                  // The body must carry exactly the remaining bytes, for example 10000 - 4096 =
                  // 5904.
                  if (connection.getContentLengthLong() != downloadBytes - offset) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }
                  InputStream input = connection.getInputStream();
                  try {
                     RandomAccessFile file = new RandomAccessFile(downloadFile, "rw");
                     try {
                        // A full response truncates any stale partial content before writing from
                        // the start.
                        if (offset == 0L) {
                           file.setLength(0L);
                        }
                        file.seek(offset);
                        byte[] buffer = new byte[65536];
                        while (true) {
                           this.checkNotPaused();
                           int read = input.read(buffer);
                           if (read < 0) {
                              break;
                           }
                           long readBytes = read;
                           offset += readBytes;
                           // Extra bytes beyond the manifest size fail at once instead of growing
                           // the file.
                           if (offset > downloadBytes) {
                              throw new IllegalArgumentException("Failed requirement.");
                           }
                           file.write(buffer, 0, read);
                           this.sessionBytes += readBytes;
                           // Progress counts files finished so far plus this file's whole current
                           // length, resumed bytes included.
                           this.progressBytes = previousBytes + offset;
                        }
                        // A short body fails, but the bytes already written stay in the partial
                        // file, so the next call resumes from there.
                        if (offset != downloadBytes) {
                           throw new IllegalArgumentException("Failed requirement.");
                        }
                        // Forces the written bytes to the device before the file is treated as
                        // complete.
                        file.getFD().sync();
                     } catch (Throwable e) {
                        CloseableUtils.closeFinally(file, e);
                        throw e;
                     }
                     file.close();
                  } catch (Throwable e) {
                     CloseableUtils.closeFinally(input, e);
                     throw e;
                  }
                  input.close();
               } finally {
                  // Runs on success or failure, so activeConnection points only at a connection in
                  // use.
                  connection.disconnect();
                  this.activeConnection = null;
               }
            }
            // Covers a pause that lands after the read loop ends but before verification starts.
            this.checkNotPaused();
            this.statusText = "正在校验";
            // previousBytes now includes this file, so progress shows it as fully downloaded while
            // it is checked and unpacked.
            previousBytes += downloadBytes;
            this.progressBytes = previousBytes;
            // A digest mismatch deletes the partial so the next attempt downloads from scratch
            // instead of resuming bad data.
            if (!this.computeSha256(downloadFile).equals(item.getString("downloadSha256"))) {
               downloadFile.delete();
               throw new CancellationError("下载文件校验失败，请继续下载");
            }
            this.statusText = "正在解压";
            MessageDigest digest;
            GZIPInputStream source;
            // If the digest or the gzip reader cannot be created, for example because of a bad
            // gzip header, the install file is removed and the error rethrown. The verified
            // .gz.part is kept.
            try {
               digest = MessageDigest.getInstance("SHA-256");
               source = new GZIPInputStream(new FileInputStream(downloadFile), 65536);
            } catch (Throwable e) {
               installFile.delete();
               throw e;
            }
            long plainBytes;
            try {
               FileOutputStream target = new FileOutputStream(installFile);
               try {
                  byte[] buffer = new byte[65536];
                  plainBytes = 0L;
                  while (true) {
                     this.checkNotPaused();
                     int read = source.read(buffer);
                     if (read < 0) {
                        break;
                     }
                     plainBytes += (long) read;
                     // Output larger than the expected unpacked size fails at once, so the install
                     // file never exceeds targetBytes.
                     if (plainBytes > targetBytes) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     // The digest is taken while writing, so the unpacked file need not be read
                     // back.
                     digest.update(buffer, 0, read);
                     target.write(buffer, 0, read);
                  }
                  target.getFD().sync();
               } catch (Throwable e) {
                  CloseableUtils.closeFinally(target, e);
                  throw e;
               }
               target.close();
            } catch (Throwable e) {
               CloseableUtils.closeFinally(source, e);
               installFile.delete();
               throw e;
            }
            try {
               source.close();
               // Too little output also fails; size and digest must both match before the install
               // file replaces the target.
               if (plainBytes != targetBytes) {
                  throw new IllegalArgumentException("Failed requirement.");
               }
               byte[] hash = digest.digest();
               if (!HexEncoder.encode(hash, "", new ValueTransform()).equals(item.getString("sha256"))) {
                  throw new IllegalArgumentException("Failed requirement.");
               }
               // The download file is deleted only after the rename succeeds, so a failed rename
               // leaves it for another try.
               if (!installFile.renameTo(output)) {
                  throw new IllegalStateException("Check failed.");
               }
               downloadFile.delete();
            } catch (Throwable e) {
               installFile.delete();
               throw e;
            }
            installFile.delete();
            this.progressBytes = previousBytes;
         }

         this.checkNotPaused();
         // ready.json is written under a temporary name and renamed, so it appears only after
         // every file is installed; isModelReady depends on it.
         File readyFile = new File(this.modelDir, "ready.json.install");
         String id = this.manifest.getString("id");
         FileUtils.writeText(readyFile, id);
         if (!readyFile.renameTo(new File(this.modelDir, "ready.json"))) {
            Checks.throwIllegalState("Check failed.");
            return;
         }
         // Records the stamp of the newly installed files so that verifyModel can skip hashing
         // them.
         this.verifiedDigest = Iterables.joinToString(Ranges.until(0, this.fileEntries.length()), null, null, null, new FileStampTransform(this));
         this.statusText = "已就绪";
         try {
            // Removes the bundled-voice-v2/asr directory under filesDir; any failure is wrapped in
            // a Result that is discarded, so it cannot fail the download.
            Result.constructor_impl(FileUtils.deleteRecursively(new File(this.context.getFilesDir(), "bundled-voice-v2/asr")));
         } catch (Throwable e) {
            Result.constructor_impl(new Result.Failure(e));
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Throws IllegalArgumentException unless the path uses only letters, digits, underscore, dot,
    * slash and hyphen, passes PathValidator, and canonicalises inside modelDir. Canonical paths
    * also resolve symlinks and .. segments.
    */
   public final File resolveFile(JSONObject item) throws IOException, JSONException {
      String relativePath = item.getString("file");
      Pattern pattern = Pattern.compile("^[A-Za-z0-9_./-]+$");
      Matcher matcher = pattern.matcher(relativePath);
      if (!matcher.matches()) {
         Checks.throwIllegalArgument("Failed requirement.");
         return null;
      } else if (!PathValidator.isInvalid(relativePath)) {
         File file = new File(this.modelDir, relativePath);
         String canonicalPath = file.getCanonicalPath();
         // The trailing separator stops a sibling such as voice-models/id2 from matching the
         // prefix voice-models/id.
         String dirPrefix = this.modelDir.getCanonicalPath() + File.separator;
         // The resolved path must stay inside the model directory.
         if (canonicalPath.startsWith(dirPrefix)) {
            return file;
         } else {
            Checks.throwIllegalArgument("Failed requirement.");
            return null;
         }
      } else {
         Checks.throwIllegalArgument("Failed requirement.");
         return null;
      }
   }

   /**
    * Ready means ready.json exists and each entry's file exists at its unpacked size; contents are
    * not hashed here. An entry whose path fails resolveFile throws instead of returning false.
    */
   public final boolean isModelReady() throws IOException, JSONException {
      File readyFile = new File(this.modelDir, "ready.json");
      if (readyFile.isFile()) {
         JSONArray entries = this.fileEntries;
         Iterable range = Ranges.until(0, entries.length());
         // With ready.json present and an empty file list, the model counts as ready.
         if (!(range instanceof Collection) || !((Collection) range).isEmpty()) {
            Iterator iterator = range.iterator();
            while (iterator.hasNext()) {
               JSONObject item = entries.getJSONObject(((IntProgressionIterator) iterator).nextInt());
               File file = this.resolveFile(item);
               if (!file.isFile() || file.length() != item.getLong("bytes")) {
                  return false;
               }
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Counts a fully installed file as its whole downloadBytes, and otherwise the .gz.part length
    * capped at downloadBytes. For example, entries of 100 and 50 bytes, with the first installed
    * and a 70-byte partial for the second, give 100 + 50 = 150.
    */
   public final long calculateDownloadedBytes() throws IOException, JSONException {
      JSONArray entries = this.fileEntries;
      Iterator iterator = Ranges.until(0, entries.length()).iterator();
      long sum = 0L;

      while (iterator.hasNext()) {
         JSONObject item = entries.getJSONObject(((IntProgressionIterator) iterator).nextInt());
         File output = this.resolveFile(item);
         long counted;
         if (output.isFile() && output.length() == item.getLong("bytes")) {
            counted = item.getLong("downloadBytes");
         } else {
            long installedBytes = (new File(output.getPath() + ".gz.part")).length();
            long plainBytes = item.getLong("downloadBytes");
            counted = installedBytes > plainBytes ? plainBytes : installedBytes;
         }

         sum += counted;
      }

      return sum;
   }

   /**
    * Sets the pause flag first so every loop stops at its next check. If a connection is open, it
    * then starts a separate thread running DisconnectRunnable with it, so the caller does not wait
    * on that work.
    */
   public final void requestStop() {
      this.paused.set(true);
      HttpURLConnection connection = this.activeConnection;
      if (connection != null) {
         (new Thread(new DisconnectRunnable(this, connection), "speech-download-stop")).start();
      }
   }

   /**
    * Fails if the model is not ready, and returns early while the current stamp equals the last
    * verified one. Otherwise it hashes every file against its sha256. A mismatch deletes
    * ready.json, so isModelReady reports false until the next download.
    */
   public final void verifyModel() throws IOException, NoSuchAlgorithmException, JSONException, CancellationError {
      if (!this.isModelReady()) {
         throw new CancellationError("请先在睡眠助手下载语音模型");
      }
      JSONArray entries = this.fileEntries;
      int length = entries.length();
      int index = 0;
      // Joins one FileStampTransform value per entry index; an equal string means the files were
      // already hashed and accepted.
      String digest = Iterables.joinToString(Ranges.until(0, length), null, null, null, new FileStampTransform(this));
      if (digest.equals(this.verifiedDigest)) {
         return;
      }
      int count = entries.length();
      for (; index < count; index++) {
         JSONObject item = entries.getJSONObject(index);
         if (!this.computeSha256(this.resolveFile(item)).equals(item.getString("sha256"))) {
            new File(this.modelDir, "ready.json").delete();
            throw new CancellationError("语音模型校验失败，请重新下载");
         }
      }
      this.verifiedDigest = digest;
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
