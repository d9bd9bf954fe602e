/*
 * Builds a string from a byte array, one transformed piece per byte.
 */
package unnamed;

public final class HexEncoder {
   private HexEncoder() {
   }

   /**
    * Joins the transformed bytes with the separator.
    */
   public static String encode(byte[] bytes, CharSequence separator, ValueTransform transform) {
      StringBuilder text = new StringBuilder();
      for (int index = 0; index < bytes.length; index++) {
         if (index > 0) text.append(separator);
         // For example, bytes 10 and -1 with an empty separator and ValueTransform give "0aff".
         text.append(transform.invoke(bytes[index]));
      }
      return text.toString();
   }
}
