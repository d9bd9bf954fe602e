package unnamed;

public final class HexEncoder {
   private HexEncoder() {
   }

   /**
    * Joins the transformed bytes with the separator; the mask marks the defaulted arguments.
    */
   public static String encode$default(byte[] bytes, CharSequence separator, ValueTransform transform, int mask) {
      StringBuilder text = new StringBuilder();
      for (int index = 0; index < bytes.length; index++) {
         if (index > 0) text.append(separator);
         text.append(transform.invoke(bytes[index]));
      }
      return text.toString();
   }
}
