/*
 * Creates notification builders bound to the offline_download channel id.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilderCompat {
   private NotificationBuilderCompat() {
   }

   /**
    * A builder on the download channel; API 26 and up only.
    */
   public static Notification.Builder create(Context context) {
      // This constructor exists only on API 26 and later, so callers must check the version first.
      return new Notification.Builder(context, "offline_download");
   }
}
