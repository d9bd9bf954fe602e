/*
 * Builds an insertion-ordered set from an array, dropping later duplicates.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Sets {
   private Sets() {
   }

   public static Set<String> setOf(String[] values) {
      return new LinkedHashSet<>(Arrays.asList(values));
   }
}
