package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions;

/**
 * Stand-in for the shared_preferences plugin's provider: it opens the preferences file the options
 * name, or the plugin's default file, and keeps the list encoder.
 */
public final class SharedPrefsProvider {
   public final Context context;
   public final ListCodec listEncoder = new ListCodec();

   public SharedPrefsProvider(Context context) {
      this.context = context;
   }

   public static SharedPreferences getPreferences(SharedPrefsProvider provider, SharedPreferencesPigeonOptions options) {
      String name = options.fileName != null ? options.fileName : "FlutterSharedPreferences";
      return provider.context.getSharedPreferences(name, Context.MODE_PRIVATE);
   }
}
