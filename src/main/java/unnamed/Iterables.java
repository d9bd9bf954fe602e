/*
 * Collection helpers: a sizing hint for new lists and joining items through a FileStampTransform.
 */
package unnamed;

import java.util.Collection;

public final class Iterables {
   private Iterables() {
   }

   /**
    * The size of a collection, or 10 for any other iterable, as a list's starting capacity.
    */
   public static int collectionSizeOrDefault(Iterable<?> items) {
      // This is only a capacity hint, so the guess of 10 for other iterables does no harm.
      return items instanceof Collection ? ((Collection<?>) items).size() : 10;
   }

   /**
    * Joins the transformed items; a null separator, prefix or postfix takes its default.
    */
   public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, FileStampTransform transform) {
      // For example, two items stamped "1:2" and "3:4", with null separator, prefix and postfix,
      // give "1:2, 3:4".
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
