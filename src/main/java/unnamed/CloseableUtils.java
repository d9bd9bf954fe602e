/*
 * Closes a resource without letting a close error hide an earlier failure. A null resource is
 * ignored.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableUtils {
   private CloseableUtils() {
   }

   /**
    * Closes after a failure: an error from close is added to the cause as suppressed.
    */
   public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
      if (closeable == null) return;
      if (cause == null) {
         // With no earlier failure, an error from close propagates to the caller.
         closeable.close();
         return;
      }
      try {
         closeable.close();
      } catch (Throwable closeError) {
         cause.addSuppressed(closeError);
      }
   }
}
