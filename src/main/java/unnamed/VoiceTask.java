/*
 * Runs one of four background jobs on a worker thread, picked by kind, and reports back through
 * Flutter channels. Kind 0 forwards a progress text to the bridge's event sink, and kind 1 hands
 * its fields to LocalAiBridge.runAndReply. Kind 2 carries out a speech-model command on a
 * SpeechModelDownloader. Any other kind copies one group of bundled voice assets into app storage,
 * checking size and SHA-256. Kinds 2 and up post their single reply through a handler rather than
 * answering from the worker thread.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import com.cyritro.sleep_app.LocalAiBridge;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoiceTask implements Runnable {
	/**
	 * Chooses the branch in run(); the meaning of first, second and third depends on this value.
	 */
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	/**
	 * Kind 1 shortcut: the bridge goes in first and the state in second, the order that case 1
	 * reads them back.
	 */
	public VoiceTask(BridgeTask state, LocalAiBridge bridge, MethodChannel.Result result) {
		this.kind = 1;
		this.second = state;
		this.first = bridge;
		this.third = result;
	}

	public VoiceTask(Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				LocalAiBridge bridge = (LocalAiBridge) this.first;
				String requestId = (String) this.second;
				String text = (String) this.third;
				// Drops progress for a request that is no longer current or was cancelled, so
				// stale text never reaches the sink.
				if (!StringUtils.areEqual(bridge.requestId, requestId) || bridge.cancelled.get())
					return;
				EventChannel.EventSink sink = bridge.progressSink;
				if (sink == null) return;
				sink.success(Maps.mapOf(new KeyValue("requestId", requestId), new KeyValue("text", text)));
				return;
			}
			case 1:
				LocalAiBridge.runAndReply((BridgeTask) this.second, (LocalAiBridge) this.first,
						(MethodChannel.Result) this.third);
				return;
			case 2: {
				MethodCall command = (MethodCall) this.first;
				SpeechModelDownloader downloader = (SpeechModelDownloader) this.second;
				MethodChannel.Result result = (MethodChannel.Result) this.third;
				try {
					Object value;
					String action = command.method;
					// Any method other than prepare or delete is treated as a download driven by
					// the manifest argument.
					if (action.equals("prepare")) {
						downloader.verifyModel();
						value = downloader.modelDir.getPath();
					} else if (action.equals("delete")) {
						FileUtils.deleteRecursively(downloader.modelDir);
						// Clearing the verified digest and status after deletion means a later
						// prepare cannot rely on the removed files.
						downloader.verifiedDigest = "";
						downloader.statusText = "";
						value = Boolean.TRUE;
					} else {
						String manifest = command.argument("manifest");
						downloader.downloadFromManifest(new JSONObject(manifest != null ? manifest : ""));
						value = Boolean.TRUE;
					}
					// The started flag is reset before the reply is posted, on success here and on
					// failure in the catch, so the caller can start another command once it hears
					// back.
					downloader.started.set(false);
					downloader.mainHandler.post(() -> result.success(value));
				} catch (Exception exception) {
					downloader.statusText = downloader.paused.get() ? "" : "";
					downloader.started.set(false);
					// A paused download gets its own fixed message, a CancellationError passes its
					// own message through, and every other failure reports an empty message.
					String message = downloader.paused.get()
							? "\u4e0b\u8f7d\u5df2\u6682\u505c\uff0c\u53ef\u7ee7\u7eed\u4e0b\u8f7d"
							: exception instanceof CancellationError ? exception.getMessage()
							: "";
					downloader.mainHandler.post(() -> result.error("SPEECH_MODEL", message, null));
				} finally {
					// Runs after both success and failure, so a connection left open by an
					// interrupted download is always closed and cleared.
					HttpURLConnection connection = downloader.activeConnection;
					if (connection != null) {
						connection.disconnect();
					}
					downloader.activeConnection = null;
					// Debuggable builds record download metrics; failures to write them are ignored.
					if ((downloader.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
						try {
							File metricsFile = new File(downloader.context.getFilesDir(), "speech-download-metrics.json");
							Map metrics = Maps.mapOf(
									new KeyValue("resumedBytes", downloader.completedBytes),
									new KeyValue("networkBytes", downloader.sessionBytes),
									new KeyValue("ready", downloader.isModelReady()),
									new KeyValue("paused", downloader.paused.get()),
									new KeyValue("phase", downloader.statusText),
									new KeyValue("total", downloader.totalBytes));
							FileUtils.writeText(metricsFile, new JSONObject(metrics).toString());
						} catch (Throwable ignored) {
						}
					}
				}
				return;
			}
			default: {
				VoiceAssetManager assetManager = (VoiceAssetManager) this.first;
				Handler handler = assetManager.mainHandler;
				String group = (String) this.second;
				MethodChannel.Result result = (MethodChannel.Result) this.third;
				// Cache shared across tasks that maps a file path to the sha:bytes:lastModified
				// stamp of its last successful check, letting unchanged files skip rehashing.
				ConcurrentHashMap fileStamps = VoiceAssetManager.fileStamps;
				try {
					Context context = assetManager.context;
					File bundleRoot = new File(context.getFilesDir(), "bundled-voice-v2");
					bundleRoot.mkdirs();
					InputStream manifestStream = context.getAssets().open("flutter_assets/assets/voice/manifest.json");
					Charset charset = StandardCharsets.UTF_8;
					BufferedReader reader = new BufferedReader(new InputStreamReader(manifestStream, charset), 8192);
					JSONObject manifest;
					try {
						manifest = new JSONObject(ReaderUtils.readText(reader));
					} catch (Throwable error) {
						// Closes the reader with the parse error attached, then rethrows so the
						// outer catch reports failure; on success the reader is closed just below.
						CloseableUtils.closeFinally(reader, error);
						throw error;
					}
					reader.close();
					JSONArray files = manifest.getJSONArray("files");
					int length = files.length();
					for (int index = 0; index < length; index++) {
						JSONObject entry = files.getJSONObject(index);
						// Only entries of the requested group are handled; if none match, the loop
						// does nothing and success is still posted.
						if (!StringUtils.areEqual(entry.getString("group"), group))
							continue;
						String relative = entry.getString("file");
						// Each file must sit under its group's folder, e.g. group "zh" accepts
						// "zh/a.bin" but not "en/a.bin".
						if (!relative.startsWith(group + "/"))
							throw new IllegalArgumentException("Failed requirement.");
						// The character whitelist and PathValidator are checked before any File is
						// built, ahead of the canonical-path test below.
						if (!Pattern.compile("^[A-Za-z0-9_./-]+$").matcher(relative).matches() || PathValidator.isInvalid(relative))
							throw new IllegalArgumentException("Failed requirement.");
						File target = new File(bundleRoot, relative);
						String canonicalTarget = target.getCanonicalPath();
						// Reject entries that would resolve outside the bundle directory.
						if (!canonicalTarget.startsWith(bundleRoot.getCanonicalPath() + File.separator))
							throw new IllegalArgumentException("Failed requirement.");
						long bytes = entry.getLong("bytes");
						String sha = entry.getString("sha256");
						// Declared sizes must lie from 1 to 314572800 bytes inclusive.
						if (1L > bytes || bytes >= 314572801L)
							throw new IllegalArgumentException("Failed requirement.");
						// matches() covers the whole string, so the digest must be exactly 64
						// lowercase hex digits.
						if (!Pattern.compile("[a-f0-9]{64}").matcher(sha).matches())
							throw new IllegalArgumentException("Failed requirement.");
						String stamp = sha + ":" + bytes + ":" + target.lastModified();
						// An existing file of the right length is kept if its cached stamp matches
						// or, failing that, its freshly computed digest equals the manifest's;
						// e.g. a stamp "…:1024:5000" stops matching once the file's modification
						// time changes.
						if (target.isFile() && target.length() == bytes
								&& (StringUtils.areEqual(fileStamps.get(target.getPath()), stamp)
								|| VoiceAssetManager.digestOf(target).equals(sha))) {
							fileStamps.put(target.getPath(), stamp);
							continue;
						}
						// Demands headroom beyond the file itself: a 1000000-byte file needs more
						// than 17777216 usable bytes.
						if (context.getFilesDir().getUsableSpace() <= bytes + 16777216L)
							throw new IllegalArgumentException("\u8bed\u97f3\u8d44\u6e90\u7a7a\u95f4\u4e0d\u8db3");
						File parentFile = target.getParentFile();
						parentFile.mkdirs();
						// Data is written to a ".part" sibling first, so the real target only
						// appears after it has been fully checked.
						File partial = new File(target.getPath() + ".part");
						try {
							MessageDigest digest = MessageDigest.getInstance("SHA-256");
							InputStream input = context.getAssets().open("flutter_assets/assets/voice/" + relative);
							try {
								FileOutputStream output = new FileOutputStream(partial);
								try {
									byte[] buffer = new byte[65536];
									long current = 0L;
									while (true) {
										int read = input.read(buffer);
										if (read < 0) {
											break;
										}
										current += (long) read;
										// Stops as soon as the asset exceeds its declared size,
										// without writing the extra bytes; a short asset is caught
										// after the loop.
										if (current > bytes) {
											throw new IllegalArgumentException("Failed requirement.");
										}
										digest.update(buffer, 0, read);
										output.write(buffer, 0, read);
									}
									if (current != bytes) {
										throw new IllegalArgumentException("Failed requirement.");
									}
								} catch (Throwable error) {
									CloseableUtils.closeFinally(output, error);
									throw error;
								}
								output.close();
							} catch (Throwable error) {
								CloseableUtils.closeFinally(input, error);
								throw error;
							}
							input.close();
							byte[] actual = digest.digest();
							// The written bytes must hash to the manifest digest before the
							// partial file can replace the target.
							if (!HexEncoder.encode(actual, "", new ValueTransform()).equals(sha))
								throw new IllegalArgumentException("Failed requirement.");
							if (!partial.renameTo(target))
								throw new IllegalStateException("Check failed.");
							// The stamp is rebuilt after the rename so it holds the target's new
							// modification time and matches on the next run.
							fileStamps.put(target.getPath(), sha + ":" + bytes + ":" + target.lastModified());
						} finally {
							// Deletes any leftover partial file after a failure; after a
							// successful rename it no longer exists.
							if (partial.exists()) {
								partial.delete();
							}
						}
					}
					// Replies with the bundle root only after every entry of the group has been
					// checked or copied.
					handler.post(() -> result.success(bundleRoot.getPath()));
					return;
				} catch (Exception exception) {
					// Any failure, including low space or a bad manifest entry, is reported as one
					// generic VOICE_ASSETS error.
					handler.post(() -> result.error("VOICE_ASSETS", "\u8bed\u97f3\u8d44\u6e90\u51c6\u5907\u5931\u8d25", null));
					return;
				}
			}
		}
	}
}
