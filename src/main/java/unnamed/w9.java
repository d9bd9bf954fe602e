package unnamed;

public final class w9 {
   private w9() {
   }

   /**
    * Joins the transformed items; a null separator, prefix or postfix takes its default.
    */
   public static String b0(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, fd0 transform, int mask) {
      StringBuilder text = new StringBuilder(prefix != null ? prefix : "");
      boolean first = true;
      for (Object item : items) {
         if (!first) text.append(separator != null ? separator : ", ");
         first = false;
         text.append(transform.invoke(item));
      }
      return text.append(postfix != null ? postfix : "").toString();
   }
}
