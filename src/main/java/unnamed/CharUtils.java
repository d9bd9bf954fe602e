/*
 * Tests for whitespace more widely than Character.isWhitespace alone, which rejects no-break
 * spaces such as U+00A0.
 */
package unnamed;

public final class CharUtils {
   private CharUtils() {
   }

   /**
    * Java whitespace or any Unicode space separator, such as U+00A0 and U+3000.
    */
   public static boolean isWhitespace(char character) {
      return Character.isWhitespace(character) || Character.isSpaceChar(character);
   }
}
