/*
 * One class serves three roles, chosen by how it is built: a reply callback for key events, a Gson
 * object constructor and a Flutter method-channel handler. kind selects the behavior and payload
 * holds the object that role works on, cast where it is used. As a constructor, kind 0 invokes a
 * no-argument Constructor and any other kind allocates a Class through UnsafeAllocator. As a
 * channel handler, kind 4 routes to a LocalAiBridge, kind 5 to a SpeechModelDownloader and any
 * other kind to a VoiceAssetManager. Long-running work goes to their executors, which answer
 * through the MethodChannel.Result.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cyritro.sleep_app.LocalAiBridge;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.reflect.ReflectionHelper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MethodCallHandler implements ReplyCallback, ObjectConstructor, MethodChannel.MethodCallHandler {
   /**
    * Selects the branch in construct and onMethodCall; handleReply does not read it.
    */
   public final int kind;
   /**
    * Its type depends on role and kind: a Constructor, a Class, a bridge, a downloader or an asset
    * manager. For handleReply it is another MethodCallHandler.
    */
   public final Object payload;

   public MethodCallHandler(int kind, Object payload) {
      this.kind = kind;
      this.payload = payload;
   }

   @Override
   public void handleReply(Object reply) {
      // payload must be a MethodCallHandler whose own payload is a KeyEventReceiver. That receiver
      // is notified in every case, with false when the reply is null or its "handled" field cannot
      // be read.
      MethodCallHandler inner = (MethodCallHandler)this.payload;
      boolean handled = false;
      if (reply != null) {
         try {
            handled = ((JSONObject)reply).getBoolean("handled");
         } catch (JSONException e) {
            StringBuilder message = new StringBuilder();
            message.append("Unable to unpack JSON message: ");
            message.append(e);
            Log.e("KeyEventChannel", message.toString());
         }
      }

      ((KeyEventReceiver)inner.payload).onHandled(handled);
   }

   @Override
   public Object construct() {
      switch(this.kind) {
         case 0:
            // The constructor must take no parameters; a null argument array means the call passes
            // no arguments.
            Constructor constructor = (Constructor)this.payload;

            try {
               return constructor.newInstance((Object[])null);
            } catch (InstantiationException e) {
               throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor)
                     + "' with no args", e);
            } catch (InvocationTargetException e) {
               // For InvocationTargetException the exception thrown by the constructor itself is
               // attached as the cause, not the wrapper.
               throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor)
                     + "' with no args", e.getCause());
            } catch (IllegalAccessException e) {
               throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                     e);
            }
         default:
            // This path skips constructors entirely, so the new object's fields keep their default
            // values. Any allocator failure is rethrown as a RuntimeException.
            Class type = (Class)this.payload;

            try {
               return UnsafeAllocator.INSTANCE.newInstance(type);
            } catch (Exception e) {
               throw new RuntimeException("Unable to create instance of " + type
                     + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                     e);
            }
      }
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) throws IOException, JSONException {
      Object target = this.payload;
      switch(this.kind) {
         case 4: {
            LocalAiBridge bridge = (LocalAiBridge)target;
            // cancel and status answer at once on the calling thread. delete, download and
            // generate go through bridge.submit with an action, and unknown names fall through to
            // notImplemented.
            switch(call.method) {
               case "cancel":
                  bridge.cancel();
                  result.success(null);
                  return;
               case "delete": {
                  BridgeAction deleteAction = new BridgeAction(0, bridge);
                  bridge.submit(result, deleteAction);
                  return;
               }
               case "status": {
                  KeyValue supported = new KeyValue("supported", bridge.nativeAvailable);
                  // the model counts as ready only when the file has its full expected size
                  boolean ready = bridge.modelFile.exists() && bridge.modelFile.length() == LocalAiBridge.MODEL_BYTES;
                  // The eight keys are built in a fixed order, so every status reply carries the
                  // same set.
                  KeyValue[] entries = new KeyValue[8];
                  KeyValue readyEntry = new KeyValue("ready", ready);
                  // "bytes" is read from partFile, while readiness is judged on modelFile.
                  KeyValue bytes = new KeyValue("bytes", bridge.partFile.length());
                  KeyValue size = new KeyValue("size", LocalAiBridge.MODEL_BYTES);
                  KeyValue progress = new KeyValue("progress", bridge.progress);
                  KeyValue busy = new KeyValue("busy", bridge.busy.get());
                  KeyValue loaded = new KeyValue("loaded", bridge.modelLoaded);
                  KeyValue parkedBytes = new KeyValue("parkedBytes", bridge.parkedBytes);
                  entries[0] = supported;
                  entries[1] = readyEntry;
                  entries[2] = bytes;
                  entries[3] = size;
                  entries[4] = progress;
                  entries[5] = busy;
                  entries[6] = loaded;
                  entries[7] = parkedBytes;
                  Map map = Maps.mapOf(entries);
                  result.success(map);
                  return;
               }
               case "unload":
                  // Pending release and park callbacks are removed first so they cannot fire after
                  // unloading. Current work is then cancelled, and the unload runs on the bridge
                  // executor, which answers the result.
                  bridge.mainHandler.removeCallbacks(bridge.releaseTask);
                  bridge.mainHandler.removeCallbacks(bridge.parkTask);
                  bridge.cancel();
                  bridge.executor.execute(new BridgeUnloadAction(bridge, result));
                  return;
               case "download": {
                  BridgeCallAction downloadAction = new BridgeCallAction(bridge, call, 0);
                  bridge.submit(result, downloadAction);
                  return;
               }
               case "generate": {
                  BridgeCallAction generateAction = new BridgeCallAction(bridge, call, 1);
                  bridge.submit(result, generateAction);
                  return;
               }
               default:
                  break;
            }
            result.notImplemented();
            return;
         }
         case 5: {
            SpeechModelDownloader speech = (SpeechModelDownloader)target;
            switch(call.method) {
               case "cancel":
                  speech.requestStop();
                  result.success(null);
                  return;
               // delete, prepare and download leave the switch and reach the shared task start
               // below.
               case "delete":
                  break;
               case "memory": {
                  ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                  ActivityManager activityManager = (ActivityManager)speech.context.getSystemService(Context.ACTIVITY_SERVICE);
                  activityManager.getMemoryInfo(info);
                  // A missing audioSeconds argument counts as 0 seconds.
                  Number audio = call.argument("audioSeconds");
                  double seconds;
                  if (audio != null) {
                     seconds = audio.doubleValue();
                  } else {
                     seconds = 0.0;
                  }
                  // Clamping to 0 through 12 seconds bounds the budget between 1800 MiB and 2824
                  // MiB.
                  if (seconds < 0.0) {
                     seconds = 0.0;
                  } else if (seconds > 12.0) {
                     seconds = 12.0;
                  }
                  // base budget plus 128 MiB per second of audio beyond the first four
                  double extraSeconds = seconds - 4.0;
                  // Example: 10 seconds gives 6 extra seconds, and 6 × 128 = 768 plus 1800 = 2568
                  // MiB, times 1048576 = 2692743168 bytes. Anything up to 4 seconds gives 1800
                  // MiB.
                  long requiredBytes = ((long)Math.ceil((!(extraSeconds < 0.0) ? extraSeconds : 0.0) * 128.0) + 1800L) * 1048576L;
                  KeyValue available = new KeyValue("availableBytes", info.availMem);
                  KeyValue required = new KeyValue("requiredBytes", requiredBytes);
                  // enough also requires a 64-bit process and that blockedUntil has passed on the
                  // elapsed-realtime clock. The system must not report low memory, and free memory
                  // must reach the larger of the budget and the system threshold plus 1 GiB.
                  boolean enough = android.os.Process.is64Bit() && SystemClock.elapsedRealtime() >= speech.blockedUntil
                        && !info.lowMemory && info.availMem >= Math.max(requiredBytes, info.threshold + 1073741824L);
                  KeyValue[] entries = new KeyValue[3];
                  entries[0] = available;
                  entries[1] = required;
                  entries[2] = new KeyValue("enough", enough);
                  Map map = Maps.mapOf(entries);
                  result.success(map);
                  return;
               }
               case "status": {
                  // status never claims the started flag, so it can answer while a task is
                  // running.
                  boolean ready = speech.isModelReady();
                  long bytes;
                  // While busy, the stored progressBytes is reported instead of calling
                  // calculateDownloadedBytes.
                  if (speech.started.get()) {
                     bytes = speech.progressBytes;
                  } else {
                     bytes = speech.calculateDownloadedBytes();
                  }
                  KeyValue readyEntry = new KeyValue("ready", ready);
                  KeyValue busy = new KeyValue("busy", speech.started.get());
                  KeyValue bytesEntry = new KeyValue("bytes", bytes);
                  KeyValue size = new KeyValue("size", speech.totalBytes);
                  // Example: 300 of 1200 bytes gives 0.25; a ready model reports 1.0 whatever
                  // bytes holds.
                  Double progressValue = ready ? 1.0 : (double)bytes / speech.totalBytes;
                  KeyValue progress = new KeyValue("progress", progressValue);
                  // When ready, a fixed phase text replaces speech.statusText.
                  String phase = ready ? "\u5df2\u5c31\u7eea" : speech.statusText;
                  Map map = Maps.mapOf(readyEntry, busy, bytesEntry, size, progress, new KeyValue("phase", phase));
                  result.success(map);
                  return;
               }
               case "prepare":
                  break;
               case "download":
                  break;
               default:
                  result.notImplemented();
                  return;
            }
            // delete, prepare and download run as one exclusive background task
            if (!speech.started.compareAndSet(false, true)) {
               // compareAndSet checks and claims the flag in one atomic step, so a request
               // arriving while a task runs gets this error and starts no second task.
               result.error("SPEECH_MODEL",
                     "\u8bed\u97f3\u6a21\u578b\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u7a0d\u5019", null);
               return;
            }
            // paused is cleared before the task starts, so an earlier pause does not carry into
            // the new run.
            speech.paused.set(false);
            speech.executor.execute(new VoiceTask(call, speech, result, 2));
            return;
         }
         default: {
            VoiceAssetManager assets = (VoiceAssetManager)target;
            // Only prepare is handled. Any group other than asr or tts gets a VOICE_ASSETS error
            // and starts no task.
            if (!call.method.equals("prepare")) {
               result.notImplemented();
            } else {
               String group = call.argument("group");
               if (!StringUtils.areEqual(group, "asr") && !StringUtils.areEqual(group, "tts")) {
                  result.error("VOICE_ASSETS", "\u8bed\u97f3\u8d44\u6e90\u7c7b\u578b\u4e0d\u6b63\u786e", null);
               } else {
                  // Work runs on VoiceAssetManager's shared static executor, and the task carries
                  // the group and the result to answer.
                  VoiceAssetManager.executor.execute(new VoiceTask(assets, group, result, 3));
               }
            }
            return;
         }
      }
   }
}
