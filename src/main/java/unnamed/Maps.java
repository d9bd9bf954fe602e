/*
 * Builds insertion-ordered maps from key-value pairs.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
   private Maps() {
   }

   /**
    * A map of the pairs in the order given; a later pair replaces an earlier one with its key.
    */
   public static Map mapOf(KeyValue... entries) {
      // With a repeated key, LinkedHashMap keeps the first position but takes the last value.
      Map<String, Object> map = new LinkedHashMap<>();
      for (KeyValue entry : entries) map.put(entry.key, entry.value);
      return map;
   }
}
