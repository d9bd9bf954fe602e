/*
 * Routes one Flutter method channel's calls for MainActivity, with kind choosing the behaviour.
 * Kind 0 hands every call to MainActivity.handleDownloadCall. Any other kind serves only saveText:
 * it stores the reply and the text on the activity and opens the system document picker, so the
 * answer arrives after the picker closes.
 */
package unnamed;

import android.content.Intent;

import com.cyritro.sleep_app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * MainActivity's channel handlers: kind 0 serves cyritro/download, kind 1 cyritro/export.
 */
public final class ActivityCallHandler implements MethodChannel.MethodCallHandler {
   public final MainActivity activity;
   public final int kind;

   public ActivityCallHandler(MainActivity activity, int kind) {
      this.activity = activity;
      this.kind = kind;
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      if (kind == 0) {
         MainActivity.handleDownloadCall(activity, call, result);
         return;
      }
      // Any other method on the export channel, for example open, gets notImplemented.
      if (!call.method.equals("saveText")) {
         result.notImplemented();
         return;
      }
      // The user picks the target document; onActivityResult writes the text and answers.
      activity.pendingResult = result;
      activity.pendingExportText = call.argument("text");
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TITLE, (String)call.argument("fileName"));
      // No reply is sent here; the stored result stays pending until the picker returns.
      activity.startActivityForResult(intent, activity.exportRequestCode);
   }
}
