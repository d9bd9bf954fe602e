/*
 * Exposes on-device text generation to the Flutter side through a method channel for commands and
 * an event channel for streamed progress. Work is gated by the busy flag so that only one task
 * runs at a time, and it executes on a single-thread executor. Replies are posted back on the main
 * thread. generate checks the prompt and the model file, hashes the file only when its size and
 * modification stamp change, loads it through JNI, prepares a prefix cache file and an optional
 * grammar, then returns text plus timing metrics. After each task, main-thread timers first park
 * and later unload the model, while cancel, suspend and memory-pressure requests release it
 * sooner.
 */
package com.cyritro.sleep_app;

import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BridgeAction;
import unnamed.BridgeTask;
import unnamed.BridgeUnloadAction;
import unnamed.CalledByNative;
import unnamed.CharUtils;
import unnamed.FileUtils;
import unnamed.MethodCallHandler;
import unnamed.StringUtils;
import unnamed.VoiceTask;

public final class LocalAiBridge {
    /**
     * Delay after a task finishes before releaseTask parks the model, if no new task has started.
     */
    private static final long IDLE_UNLOAD_MS = 15_000L;
    /**
     * Further delay after parking before parkTask fully unloads, so an idle model is gone about 75
     * seconds after the last task.
     */
    private static final long IDLE_PARK_MS = 60_000L;
    private static final String MODEL_FILE = "qwen3-1.7b-q4_k_m.gguf";
    /**
     * Exact size that generate requires of modelFile before it will load anything.
     */
    public static final long MODEL_BYTES = 1_107_409_472L;
    /**
     * Hex digest compared with the computed SHA-256 of the model; it is also mixed into the prefix
     * cache key, so a different model never reuses old prefix files.
     */
    public static final String MODEL_SHA256 = "b139949c5bd74937ad8ed8c8cf3d9ffb1e99c866c823204dc42c0d91fa181897";
    /**
     * generate accepts 1 to 12000 characters inclusive, while benchmark prompts must be strictly
     * shorter.
     */
    private static final int MAX_PROMPT_CHARACTERS = 12_000;
    /**
     * Default KV cache type passed to nativeRuntime; benchmark settings may override it, and its
     * finally block restores it.
     */
    private static final int KV_Q8_0 = 2;
    private static final int BATCH_TOKENS = 64;
    public final MainActivity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by cancel, cleared when a task is submitted, and polled between steps in generate, in
     * each read chunk of verifyChecksum and in onNativeProgress.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Claimed with compareAndSet by submit and runBenchmark, and released in the finally blocks of
     * runAndReply and benchmark; the idle timers check it so they never unload during a task.
     */
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public final boolean nativeAvailable;
    public final File modelDir;
    public final File modelFile;
    public final File partFile;
    /**
     * Set and cleared by the Dart listener; it is read on the main thread just before each
     * progress event is sent.
     */
    public volatile EventChannel.EventSink progressSink;
    /**
     * Tags progress events for the Dart side; while it is empty, onNativeProgress drops every
     * chunk.
     */
    public volatile String requestId = "";
    /**
     * cancel disconnects whatever connection is stored here, which aborts a blocking read on
     * another thread.
     */
    public volatile HttpURLConnection activeConnection;
    /**
     * Tells generate whether it can skip verification and loading; parking, suspend, pressure
     * release and benchmarks all clear it.
     */
    public volatile boolean modelLoaded;
    /**
     * Byte count reported by nativePark, reset to 0 on every full unload; it is recorded only in
     * the idle metrics.
     */
    public volatile long parkedBytes;
    public volatile String suspendReason = "";
    /**
     * 0 means no progress has been seen in the current generate call; written from the native
     * callback and read once generation returns.
     */
    public long firstProgressAt;
    /**
     * First idle step: runs IDLE_UNLOAD_MS after a task and parks the model unless a new task has
     * claimed busy in the meantime.
     */
    public final Runnable releaseTask = () -> {
        if (!busy.get()) parkModel();
    };
    /**
     * Second idle step, posted by parkModel.
     */
    public final Runnable parkTask = () -> expireModel();
    /**
     * "length:lastModified" of the model file when it last passed the hash check; null until the
     * first check.
     */
    public String modelStamp;
    /**
     * Memory-pressure request that is consumed either immediately by releaseOnPressure or, if a
     * task is running, by the finally block of runAndReply.
     */
    public final AtomicBoolean pressureReleasePending = new AtomicBoolean(false);
    public volatile double progress;

    public LocalAiBridge(MainActivity activity, FlutterEngine engine) {
        // The model directory lives in internal files storage; mkdirs failing silently is caught
        // later by the existence and size check in generate.
        this.activity = activity;
        File directory = new File(activity.getFilesDir(), "local-models");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        modelDir = directory;
        modelFile = new File(modelDir, MODEL_FILE);
        partFile = new File(modelDir, MODEL_FILE + ".part");
        boolean available = false;
        try {
            // Any Throwable, including UnsatisfiedLinkError on an unsupported ABI, leaves
            // nativeAvailable false, and every later native call is then skipped or refused.
            System.loadLibrary("sleep_local_ai");
            String nativeDirectory = activity.getApplicationInfo().nativeLibraryDir;
            // Points the native backend at the APK's extracted library directory, with the generic
            // backend not forced.
            nativeBackendDirectory(nativeDirectory, false);
            available = true;
        } catch (Throwable ignored) {
            // Local inference stays unavailable.
        }
        nativeAvailable = available;
        // Only one Dart listener is kept at a time: a new onListen replaces the previous sink.
        new EventChannel(engine.getDartExecutor().getBinaryMessenger(), "cyritro/local-ai/progress")
            .setStreamHandler(new EventChannel.StreamHandler() {
                @Override
                public void onListen(Object arguments, EventChannel.EventSink sink) {
                    progressSink = sink;
                }

                @Override
                public void onCancel(Object arguments) {
                    progressSink = null;
                }
            });
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "cyritro/local-ai")
            .setMethodCallHandler((call, result) -> {
                // Only generate and deleteModel go through submit and can answer BUSY; the other
                // commands act immediately, and unmatched methods are passed to a separate
                // handler.
                switch (call.method) {
                    case "generate" -> submit(result, () -> generate(call));
                    case "cancel" -> {
                        cancel();
                        result.success(null);
                    }
                    case "suspend" -> {
                        // The argument must be a String or null, otherwise the cast throws on the
                        // main thread.
                        suspend((String) call.arguments);
                        result.success(null);
                    }
                    case "releaseOnPressure" -> {
                        // The flag is set before posting, so a task finishing first can consume it
                        // instead of the posted check.
                        pressureReleasePending.set(true);
                        mainHandler.post(LocalAiBridge.this::releaseOnPressure);
                        result.success(null);
                    }
                    case "unloadModel" -> {
                        // Cancelling first makes a running task stop early, so the queued unload
                        // does not wait behind a full generation on the single executor thread.
                        cancel();
                        executor.execute(new BridgeUnloadAction(this, result));
                    }
                    case "deleteModel" -> {
                        cancel();
                        // Cancelling first lets submit succeed once the running task releases
                        // busy; while a task still holds busy, this call answers BUSY.
                        submit(result, new BridgeAction(0, this));
                    }
                    default -> new MethodCallHandler(4, this).onMethodCall(call, result);
                }
            });
    }

    /**
     * Rejects with BUSY instead of queueing, so at most one submitted task is pending or running
     * at a time.
     */
    public void submit(MethodChannel.Result result, BridgeTask task) {
        if (!busy.compareAndSet(false, true)) {
            result.error("BUSY", "本地任务正在进行", null);
            return;
        }
        // Stops pending idle timers so the model is not parked or unloaded underneath the new
        // task.
        mainHandler.removeCallbacks(releaseTask);
        mainHandler.removeCallbacks(parkTask);
        // Per-request state from the previous task is cleared; generate sets requestId again from
        // its arguments.
        suspendReason = "";
        cancelled.set(false);
        requestId = "";
        executor.execute(new VoiceTask(task, this, result));
    }

    /** The body of every submitted task, run on the executor. */
    public static void runAndReply(BridgeTask task, LocalAiBridge bridge, MethodChannel.Result result) {
        try {
            Object value = task.run();
            bridge.mainHandler.post(() -> result.success(value));
        } catch (Throwable ignored) {
            bridge.mainHandler.post(() -> result.error("LOCAL_AI", "本地 AI 暂时不可用", null));
        } finally {
            // Clearing the grammar and requestId in finally means the next call starts
            // unconstrained and stray native callbacks are ignored, even after an exception.
            if (bridge.nativeAvailable) bridge.nativeGrammar("");
            bridge.requestId = "";
            // getAndSet makes the pressure release run once even if releaseOnPressure races with
            // this block.
            if (bridge.pressureReleasePending.getAndSet(false)) {
                if (bridge.nativeAvailable) bridge.nativeUnload();
                bridge.parkedBytes = 0L;
                bridge.modelLoaded = false;
                bridge.writeIdleMetrics("pressure-released");
            }
            // busy is released before the idle timer is posted, because releaseTask skips parking
            // while busy is set.
            bridge.busy.set(false);
            bridge.mainHandler.postDelayed(bridge.releaseTask, IDLE_UNLOAD_MS);
        }
    }

    void releaseOnPressure() {
        // While busy, the flag stays set for the finally block in runAndReply to consume. getAndSet
        // lets exactly one of the two paths do the unload.
        if (busy.get() || !pressureReleasePending.getAndSet(false)) return;
        if (nativeAvailable) nativeUnload();
        parkedBytes = 0L;
        modelLoaded = false;
        writeIdleMetrics("pressure-released");
    }

    /**
     * Runs on the executor. Errors are thrown as exceptions, which runAndReply turns into a
     * generic LOCAL_AI error.
     */
    public Object generate(MethodCall call) throws IOException, NoSuchAlgorithmException {
        if (!nativeAvailable) throw new IllegalArgumentException("当前安卓架构不支持本地推理");
        String prompt = call.argument("prompt");
        if (prompt == null) prompt = "";
        if (prompt.length() < 1 || prompt.length() > MAX_PROMPT_CHARACTERS) {
            throw new IllegalArgumentException("输入长度无效");
        }
        // A partial or truncated file fails here cheaply; the full hash is left to verifyModel.
        if (!modelFile.exists() || modelFile.length() != MODEL_BYTES) {
            throw new IllegalArgumentException("请先下载本地模型");
        }
        long startedAt = SystemClock.elapsedRealtime();
        // Captured before loading, so load and restore metrics are reported only for cold runs.
        boolean warm = modelLoaded;
        String requestArgument = call.argument("requestId");
        // Setting requestId enables progress forwarding for this generation.
        requestId = requestArgument != null ? requestArgument : "";
        firstProgressAt = 0L;
        // Resets per-generation native state before any load or generation.
        nativeReset();
        long verifyMs = 0L;
        boolean verified = false;
        // A parked model counts as not loaded, so it is checked again and reloaded; verifyModel
        // skips the hash when the file stamp is unchanged.
        if (!modelLoaded) {
            long verifyStartedAt = SystemClock.elapsedRealtime();
            verified = verifyModel();
            verifyMs = SystemClock.elapsedRealtime() - verifyStartedAt;
            // Checked between the long hash and the load, so a cancel during verification prevents
            // loading.
            if (cancelled.get()) throw new IllegalStateException("已停止生成");
            String modelPath = modelFile.getPath();
            nativeLoad(modelPath);
            parkedBytes = 0L;
            modelLoaded = true;
        }
        if (cancelled.get()) throw new IllegalStateException("已停止生成");
        // Must come before nativeGenerate so the native side knows which prefix cache file to use.
        preparePrefix(prompt);
        List<String> allowed = call.argument("allowedResourceIds");
        Integer selectionLimit = call.argument("selectionLimit");
        // Missing limit defaults to 2; missing allowed ids leaves the output unconstrained.
        setGrammar(selectionLimit != null ? selectionLimit : 2, allowed);
        String rawText =
                new String(nativeGenerate(prompt.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        // Trim surrounding whitespace.
        int start = 0;
        int end = rawText.length() - 1;
        boolean seenContent = false;
        // A single pass trims both ends. It advances start over leading whitespace, then walks end
        // back over trailing whitespace. For "  ab \n", start becomes 2 and end becomes 3, giving
        // "ab". An all-whitespace string ends with start past end and yields an empty string.
        while (start <= end) {
            boolean whitespace = CharUtils.isWhitespace(rawText.charAt(seenContent ? end : start));
            if (!seenContent) {
                if (whitespace) start++;
                else seenContent = true;
            } else {
                if (!whitespace) break;
                end--;
            }
        }
        // Strips U+FFFD replacement characters, which appear when the native bytes are not valid
        // UTF-8, such as a multi-byte character cut at the token limit.
        String text = StringUtils.stripChar(rawText.subSequence(start, end + 1).toString(), '\uFFFD');
        // Index layout as used here and in benchmark: 0 load, 1 prefill, 2 decode, 3 tokens, 4
        // first token, 5 finish reason, 6 prompt tokens, 7 reused, 8 KV mode, 9 batch, 10 restored
        // tokens, 11 restore time.
        double[] metrics = nativeMetrics();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("text", text);
        result.put("loadMs", warm ? 0.0 : metrics[0]);
        result.put("prefillMs", metrics[1]);
        result.put("decodeMs", metrics[2]);
        result.put("tokens", metrics[3]);
        result.put("elapsedMs", SystemClock.elapsedRealtime() - startedAt);
        result.put("firstTokenMs", metrics[4]);
        result.put("reusedPromptTokens", metrics[7]);
        // -1 means no non-empty progress chunk arrived during this call.
        result.put("firstProgressMs", firstProgressAt == 0L ? -1L : firstProgressAt - startedAt);
        result.put("kvMode", metrics[8]);
        result.put("verifyMs", verifyMs);
        result.put("integrityCheckPerformed", verified);
        result.put("restoredPromptTokens", warm ? 0.0 : metrics[10]);
        result.put("restoreMs", warm ? 0.0 : metrics[11]);
        // Only debuggable builds write the metrics, without the generated text, to files storage;
        // write failures are swallowed so they cannot fail the reply.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            try {
                File output = new File(activity.getFilesDir(), "local-ai-last-metrics.json");
                Map<String, Object> diagnosticResult = new LinkedHashMap<>();
                for (Map.Entry<String, Object> entry : result.entrySet()) {
                    if (!Objects.equals(entry.getKey(), "text")) {
                        diagnosticResult.put(entry.getKey(), entry.getValue());
                    }
                }
                FileUtils.writeText(
                    output,
                    new JSONObject(diagnosticResult).toString(),
                    StandardCharsets.UTF_8
                );
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /**
     * Accepted only in debuggable builds and when no task holds busy; it has no reply channel, and
     * results go only to the benchmark JSON file.
     */
    public void runBenchmark(String prompt) {
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        if (!busy.compareAndSet(false, true)) return;
        cancelled.set(false);
        requestId = "";
        executor.execute(() -> {
            try {
                benchmark(prompt);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        });
    }

    /**
     * The prefix is the prompt up to the first "<|im_end|>\n" plus that marker. "S<|im_end|>\nU"
     * gives "S<|im_end|>\n", and a prompt without the marker gives the whole prompt with the
     * marker appended.
     */
    public void preparePrefix(String prompt) throws IOException, NoSuchAlgorithmException {
        String prefix = prompt;
        int split = prompt.indexOf("<|im_end|>\n");
        if (split != -1) prefix = prompt.substring(0, split);
        prefix += "<|im_end|>\n";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The model digest and a fixed tag are hashed together with the prefix, so the cache file
        // changes whenever the model, the tag or the prefix changes.
        byte[] bytes = (MODEL_SHA256 + ":q8-64-dispatch-v2:" + prefix).getBytes(StandardCharsets.UTF_8);
        StringBuilder key = new StringBuilder();
        for (byte value : digest.digest(bytes)) key.append(String.format(Locale.US, "%02x", value));
        File directory = new File(activity.getCacheDir(), "local-ai-prefix");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        // Deletes every other file, so at most one prefix cache file remains in the directory.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!Objects.equals(file.getName(), key + ".bin")) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        String prefixPath = new File(directory, key + ".bin").getPath();
        // Hands the path to the native side, which decides how to read or write the file.
        nativePrefixFile(prefixPath);
    }

    /**
     * Runs on the executor. Every failure is recorded as ok=false with the exception class name,
     * and the finally block always resets native state, clears busy and writes the result file.
     */
    private void benchmark(String encodedSettings) throws JSONException {
        JSONObject output = new JSONObject();
        try {
            JSONObject settings;
            // The Base64 payload is either a JSON object or, if its first non-whitespace character
            // is not "{", a bare JSON array that is wrapped as the "prompts" field.
            String input = new String(Base64.decode(encodedSettings, Base64.DEFAULT), StandardCharsets.UTF_8);
            int contentStart = 0;
            while (contentStart < input.length() && CharUtils.isWhitespace(input.charAt(contentStart))) {
                contentStart++;
            }
            if (input.substring(contentStart).startsWith("{")) settings = new JSONObject(input);
            else settings = new JSONObject().put("prompts", new JSONArray(input));
            JSONArray prompts = settings.getJSONArray("prompts");
            // Allows 1 to 16 prompts per run.
            if (prompts.length() < 1 || prompts.length() > 16) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String modelId = settings.optString("modelId", "current");
            if (!Pattern.compile("[a-z0-9_-]{1,40}").matcher(modelId).matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // "current" uses the bundled model constants; any other id reads an evaluation file
            // under modelDir and takes its size and digest from the settings.
            File targetFile = modelId.equals("current") ? modelFile : new File(modelDir, "evaluation/" + modelId + ".gguf");
            long expectedBytes = modelId.equals("current") ? MODEL_BYTES : settings.getLong("bytes");
            String expectedSha256 = modelId.equals("current") ? MODEL_SHA256 : settings.getString("sha256");
            // The expected size must lie between 100,000,000 and 3,000,000,000 bytes inclusive.
            if (expectedBytes < 100_000_000L || expectedBytes >= 3_000_000_001L) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (!Pattern.compile("[a-f0-9]{64}").matcher(expectedSha256).matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (!targetFile.exists() || targetFile.length() != expectedBytes) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Sampling defaults here match the values restored in the finally block.
            nativeConfigure(
                settings.optDouble("temperature", 0.6),
                settings.optDouble("topP", 0.9),
                settings.optInt("topK", 40),
                settings.optDouble("repeatPenalty", 1.05),
                settings.optDouble("presencePenalty", 0.0),
                settings.optInt("maxTokens", 256),
                settings.optBoolean("addSpecial", false)
            );
            output.put("modelId", modelId);
            output.put("settings", settings.optJSONObject("metadata") != null ? settings.optJSONObject("metadata") : new JSONObject());
            String nativeDirectory = activity.getApplicationInfo().nativeLibraryDir;
            nativeBackendDirectory(nativeDirectory, settings.optBoolean("forceGeneric", false));
            // Clears any grammar and prefix file and unloads, so the new backend, seed and runtime
            // apply to a fresh load.
            nativeGrammar("");
            nativePrefixFile("");
            nativeUnload();
            nativeSeed(settings.optLong("seed", 42));
            nativeRuntime(settings.optInt("kvMode", KV_Q8_0), settings.optInt("batchTokens", BATCH_TOKENS), settings.optBoolean("reusePrefix", true));
            modelLoaded = false;
            output.put("beforePssKb", Debug.getPss());
            long verifyStarted = SystemClock.elapsedRealtime();
            // Hashes the file every time, without the stamp shortcut of verifyModel.
            verifyChecksum(targetFile, expectedSha256);
            output.put("verifyMs", SystemClock.elapsedRealtime() - verifyStarted);
            nativeReset();
            String modelPath = targetFile.getPath();
            nativeLoad(modelPath);
            modelLoaded = true;
            JSONArray samples = new JSONArray();
            for (int index = 0; index < prompts.length(); index += 1) {
                String prompt = prompts.getString(index);
                if (prompt.length() >= MAX_PROMPT_CHARACTERS) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                nativeReset();
                long started = SystemClock.elapsedRealtime();
                long cold = 0L;
                // coldEach reloads and rehashes the model before every prompt; only in that mode
                // is preparePrefix called, so warm runs use no new prefix file.
                if (settings.optBoolean("coldEach", false)) {
                    nativeUnload();
                    modelLoaded = false;
                    long coldStarted = SystemClock.elapsedRealtime();
                    verifyChecksum(targetFile, expectedSha256);
                    cold = SystemClock.elapsedRealtime() - coldStarted;
                    String coldPath = targetFile.getPath();
                    nativeLoad(coldPath);
                    modelLoaded = true;
                    // freshPrefixEach deletes all cached prefix files first, forcing the prefix to
                    // be rebuilt.
                    if (settings.optBoolean("freshPrefixEach", false)) {
                        File[] prefixFiles = new File(activity.getCacheDir(), "local-ai-prefix").listFiles();
                        if (prefixFiles != null) for (File prefixFile : prefixFiles) prefixFile.delete();
                    }
                    preparePrefix(prompt);
                }
                JSONArray allowedForPrompts = settings.optJSONArray("allowedResourceIdsByPrompt");
                // Allowed ids and selection limits are looked up by prompt index; a missing entry
                // means no grammar and a limit of 2.
                JSONArray allowedForPrompt = allowedForPrompts != null ? allowedForPrompts.optJSONArray(index) : null;
                List<String> allowed = null;
                if (allowedForPrompt != null) {
                    allowed = new ArrayList<>(allowedForPrompt.length());
                    for (int position = 0; position < allowedForPrompt.length(); position++) {
                        allowed.add(allowedForPrompt.getString(position));
                    }
                }
                JSONArray selectionLimits = settings.optJSONArray("selectionLimits");
                int selectionLimit = selectionLimits != null ? selectionLimits.optInt(index, 2) : 2;
                setGrammar(selectionLimit, allowed);
                String text = new String(nativeGenerate(prompt.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                double[] metrics = nativeMetrics();
                samples.put(new JSONObject()
                    .put("coldVerifyMs", cold)
                    .put("coldFirstProgressMs", metrics[4] >= 0 ? cold + metrics[0] + metrics[4] : -1.0)
                    .put("text", text)
                    .put("loadMs", metrics[0])
                    .put("prefillMs", metrics[1])
                    .put("decodeMs", metrics[2])
                    .put("tokens", metrics[3])
                    .put("elapsedMs", SystemClock.elapsedRealtime() - started)
                    .put("processPssKb", Debug.getPss())
                    .put("firstTokenMs", metrics[4])
                    .put("finishReason", Arrays.asList("eos", "limit", "deadline", "cancelled", "decode_error").get((int) metrics[5]))
                    .put("promptTokens", (int) metrics[6])
                    .put("reusedPromptTokens", (int) metrics[7])
                    .put("kvMode", (int) metrics[8])
                    .put("batchTokens", (int) metrics[9]));
            }
            output.put("samples", samples);
            output.put("ok", true);
        } catch (Throwable error) {
            output.put("ok", false).put("error", error.getClass().getSimpleName());
        } finally {
            // Whatever happened, the model is unloaded and backend, seed, runtime and sampling are
            // reset to the defaults used outside benchmarks before busy is released. Without the
            // native library there is nothing to reset.
            if (nativeAvailable) {
                nativeUnload();
                nativeBackendDirectory(activity.getApplicationInfo().nativeLibraryDir, false);
                nativeSeed(-1L);
                nativeRuntime(KV_Q8_0, BATCH_TOKENS, true);
                nativeConfigure(0.6, 0.9, 40, 1.05, 0.0, 256, false);
            }
            modelLoaded = false;
            output.put("unloadedPssKb", Debug.getPss());
            busy.set(false);
            FileUtils.writeText(
                new File(activity.getFilesDir(), "local-ai-benchmark.json"),
                output.toString(),
                StandardCharsets.UTF_8
            );
        }
    }

    /**
     * Returns true only when a hash actually ran. An unchanged "length:lastModified" stamp means
     * the file already passed and it returns false without rereading.
     */
    public boolean verifyModel() throws IOException, NoSuchAlgorithmException {
        String stamp = modelFile.length() + ":" + modelFile.lastModified();
        if (Objects.equals(modelStamp, stamp)) return false;
        verifyChecksum(modelFile, MODEL_SHA256);
        // A stamp change during hashing means the file was modified while being read, so the
        // result is not trusted and the stamp is not stored.
        if (!stamp.equals(modelFile.length() + ":" + modelFile.lastModified())) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        modelStamp = stamp;
        return true;
    }

    /**
     * Reads in 1 MiB chunks and checks cancelled before each chunk, so a cancel stops a
     * multi-gigabyte hash within one chunk.
     */
    public void verifyChecksum(File file, String expectedSha256)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 1024];
            while (true) {
                if (cancelled.get()) throw new IllegalStateException("已暂停");
                int length = input.read(buffer);
                if (length < 0) break;
                digest.update(buffer, 0, length);
            }
        }
        StringBuilder checksum = new StringBuilder();
        for (byte value : digest.digest()) checksum.append(String.format(Locale.US, "%02x", value));
        if (!checksum.toString().equals(expectedSha256)) {
            throw new IllegalArgumentException("模型完整性校验失败");
        }
    }

    /**
     * Null ids disable the grammar. Otherwise the ids must be 1 to 100 unique values matching
     * [a-z0-9_-]{1,64}, and the limit must be 1 or 2.
     */
    public void setGrammar(int selectionLimit, List<String> allowedResourceIds) {
        if (allowedResourceIds == null) {
            nativeGrammar("");
            return;
        }
        if (allowedResourceIds.isEmpty() || allowedResourceIds.size() > 100) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        for (String id : allowedResourceIds) {
            if (!Pattern.compile("[a-z0-9_-]{1,64}").matcher(id).matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        if (new HashSet<>(allowedResourceIds).size() != allowedResourceIds.size()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (selectionLimit < 1 || selectionLimit > 2) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Each id becomes a quoted grammar literal.
        StringBuilder items = new StringBuilder();
        for (String id : allowedResourceIds) {
            if (items.length() > 0) items.append(" | ");
            items.append('"').append(id).append('"');
        }
        StringBuilder grammar = new StringBuilder();
        // For ids a and b with limit 2 this builds: root ::= "[" ws (item (ws "," ws item)?)? ws
        // "]", then item ::= "a" | "b" and ws ::= [ \t\n\r]*. This allows [], one id or two ids;
        // with limit 1 there is no comma branch.
        grammar.append("root ::= \"[\" ws (item ")
                .append(selectionLimit == 2 ? "(ws \",\" ws item)?" : "")
                .append(")? ws \"]\"\nitem ::= ")
                .append(items)
                .append("\nws ::= [ \\t\\n\\r]*");
        nativeGrammar(grammar.toString());
    }

    /**
     * Callable from the main thread while a task runs on the executor; it only signals
     * cancellation and does not wait for the task to stop.
     */
    public void cancel() {
        cancelled.set(true);
        HttpURLConnection connection = activeConnection;
        if (connection != null) connection.disconnect();
        if (nativeAvailable) nativeCancel();
    }

    /**
     * Cancels the current work, then queues the unload on the executor, so it runs after the
     * current task has unwound.
     */
    public void suspend(String reason) {
        suspendReason = reason;
        mainHandler.removeCallbacks(releaseTask);
        mainHandler.removeCallbacks(parkTask);
        cancel();
        executor.execute(() -> {
            if (nativeAvailable) nativeUnload();
            parkedBytes = 0L;
            modelLoaded = false;
            writeIdleMetrics("released");
        });
    }

    /**
     * Removes the model and partial download left by the earlier model name; a missing file is
     * ignored.
     */
    public void deleteLegacyModel() {
        //noinspection ResultOfMethodCallIgnored
        new File(modelDir, "qwen3.5-0.8b-q4_0.gguf").delete();
        //noinspection ResultOfMethodCallIgnored
        new File(modelDir, "qwen3.5-0.8b-q4_0.gguf.part").delete();
    }

    /**
     * Invoked from native code during generation, on a thread other than the main thread.
     */
    @CalledByNative
    private void onNativeProgress(byte[] bytes) {
        // requestId is read once, so the posted event keeps the id of the generation that produced
        // the chunk even if requestId is cleared before the post runs.
        String current = requestId;
        if (current.isEmpty() || cancelled.get()) return;
        String text = StringUtils.stripChar(new String(bytes, StandardCharsets.UTF_8), '\uFFFD');
        if (text.isEmpty()) return;
        // Only the first non-empty chunk sets the timestamp used for firstProgressMs.
        if (firstProgressAt == 0L) firstProgressAt = SystemClock.elapsedRealtime();
        mainHandler.post(() -> {
            EventChannel.EventSink target = progressSink;
            if (target != null) target.success(Map.of("requestId", current, "text", text));
        });
    }

    /**
     * Runs on the main thread from releaseTask. It clears modelLoaded, so the next generate
     * verifies and loads again, and it schedules a full unload after IDLE_PARK_MS.
     */
    private void parkModel() {
        if (nativeAvailable) parkedBytes = nativePark();
        modelLoaded = false;
        writeIdleMetrics("parked");
        mainHandler.postDelayed(parkTask, IDLE_PARK_MS);
    }

    private void expireModel() {
        // Skipped if a task has started or the model has been loaded again since parking.
        if (!busy.get() && !modelLoaded) {
            if (nativeAvailable) nativeUnload();
            parkedBytes = 0L;
            writeIdleMetrics("expired");
        }
    }

    /**
     * Debug builds only. Each call overwrites the single idle metrics file with the reason and the
     * last suspend reason, and write errors are ignored.
     */
    public void writeIdleMetrics(String reason) {
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        try {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("reason", reason);
            value.put("lastSuspendReason", suspendReason);
            value.put("parkedBytes", parkedBytes);
            value.put("atMs", SystemClock.elapsedRealtime());
            FileUtils.writeText(
                new File(activity.getFilesDir(), "local-ai-idle-metrics.json"),
                new JSONObject(value).toString(),
                StandardCharsets.UTF_8
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * forceGeneric is true only when benchmark settings request it.
     */
    private native void nativeBackendDirectory(String directory, boolean forceGeneric);

    private native void nativeRuntime(int kvCacheType, int batchTokens, boolean reusePrefix);

    private native void nativePrefixFile(String path);

    private native void nativeLoad(String modelPath);

    private native void nativeSeed(long seed);

    private native void nativeConfigure(
        double temperature,
        double topP,
        int topK,
        double repeatPenalty,
        double presencePenalty,
        int maxTokens,
        boolean addSpecial
    );

    private native void nativeGrammar(String grammar);

    public native void nativeUnload();

    private native void nativeReset();

    /**
     * Takes and returns UTF-8 bytes and blocks until generation ends; progress arrives meanwhile
     * through onNativeProgress.
     */
    private native byte[] nativeGenerate(byte[] prompt);

    private native void nativeCancel();

    private native long nativePark();

    private native double[] nativeMetrics();
}
