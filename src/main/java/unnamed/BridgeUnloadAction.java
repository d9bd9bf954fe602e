/*
 * Releases the native model when the library is present, then clears the parked byte count and the
 * loaded flag. After that it replies on the main thread. All of this runs on the bridge's
 * executor.
 */
package unnamed;

import com.cyritro.sleep_app.LocalAiBridge;

import io.flutter.plugin.common.MethodChannel;

/**
 * Unloads the model on the bridge's executor and answers once it has run.
 */
public final class BridgeUnloadAction implements Runnable {
   public final LocalAiBridge bridge;
   public final MethodChannel.Result result;

   public BridgeUnloadAction(LocalAiBridge bridge, MethodChannel.Result result) {
      this.bridge = bridge;
      this.result = result;
   }

   @Override
   public void run() {
      if (bridge.nativeAvailable) bridge.nativeUnload();
      bridge.parkedBytes = 0L;
      bridge.modelLoaded = false;
      // The reply is posted to the main handler instead of being sent from the executor thread.
      bridge.mainHandler.post(() -> result.success(null));
   }
}
