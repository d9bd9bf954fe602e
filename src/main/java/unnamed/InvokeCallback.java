/*
 * Receives Dart's answer to a call made from Android and only writes it to the log under the
 * VoiceQa tag. Success logs at info level, while an error or a missing handler logs a warning.
 * Nothing else happens with the answer.
 */
package unnamed;

import android.util.Log;

import com.cyritro.sleep_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Logs Dart's reply to the voice-qa benchmark call.
 */
public final class InvokeCallback implements MethodChannel.Result {
   public final int kind;
   public final MainActivity activity;

   public InvokeCallback(int kind, MainActivity activity) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public void success(Object result) {
      Log.i("VoiceQa", "benchmark: " + result);
   }

   @Override
   public void error(String errorCode, String errorMessage, Object errorDetails) {
      Log.w("VoiceQa", "benchmark failed: " + errorCode + " " + errorMessage);
   }

   @Override
   public void notImplemented() {
      Log.w("VoiceQa", "benchmark is not implemented");
   }
}
