/*
 * Null-safe equality and character removal for strings.
 */
package unnamed;

public final class StringUtils {
   private StringUtils() {
   }

   public static boolean areEqual(Object first, Object second) {
      // Two nulls count as equal.
      return first == null ? second == null : first.equals(second);
   }

   /**
    * Drops every occurrence of the character.
    */
   public static String stripChar(String text, char character) {
      // For example, stripChar("a-b-c", '-') gives "abc".
      return text.replace(String.valueOf(character), "");
   }
}
