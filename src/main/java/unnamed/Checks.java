/*
 * Helpers that throw the standard argument or state exception with the given message.
 */
package unnamed;

public final class Checks {
   private Checks() {
   }

   public static void throwIllegalArgument(String message) {
      throw new IllegalArgumentException(message);
   }

   public static void throwIllegalState(String message) {
      throw new IllegalStateException(message);
   }
}
