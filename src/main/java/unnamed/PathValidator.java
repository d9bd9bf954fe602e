/*
 * Rejects any path containing "..", so a name such as "a..b" is refused too.
 */
package unnamed;

public final class PathValidator {
   private PathValidator() {
   }

   /**
    * A relative asset path is invalid when it climbs with "..".
    */
   public static boolean isInvalid(String path) {
      return path.contains("..");
   }
}
