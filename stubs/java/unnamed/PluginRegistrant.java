package unnamed;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's generated plugin registrant. The pub plugins are not part of this build,
 * so there is nothing to register.
 */
public final class PluginRegistrant {
   private PluginRegistrant() {
   }

   public static void registerAll(FlutterEngine engine) {
   }
}
