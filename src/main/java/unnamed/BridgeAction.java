/*
 * Removes the local model from the bridge and resets its download state. It runs as a task on the
 * bridge's executor and replies with null.
 */
package unnamed;

import com.cyritro.sleep_app.LocalAiBridge;

/**
 * Deletes the local model and its partial download (kind 0), as a task for LocalAiBridge.submit.
 */
public final class BridgeAction implements BridgeTask {
   public final int kind;
   public final LocalAiBridge bridge;

   public BridgeAction(int kind, LocalAiBridge bridge) {
      this.kind = kind;
      this.bridge = bridge;
   }

   @Override
   public Object run() {
      // Deletion is refused while the model is loaded, so callers must unload first.
      if (bridge.modelLoaded) throw new IllegalArgumentException("请先卸载模型");
      // Native resources are released only when the native library is available.
      if (bridge.nativeAvailable) bridge.nativeUnload();
      bridge.parkedBytes = 0L;
      //noinspection ResultOfMethodCallIgnored
      bridge.modelFile.delete();
      //noinspection ResultOfMethodCallIgnored
      bridge.partFile.delete();
      // Clearing the stamp forces a full hash of whatever model file is downloaded next.
      bridge.modelStamp = null;
      // Progress returns to 0, so a later download reports from the start.
      bridge.progress = 0.0;
      return null;
   }
}
