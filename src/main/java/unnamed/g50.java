package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class g50 {
   private g50() {
   }

   public static Set<String> B(String[] values) {
      return new LinkedHashSet<>(Arrays.asList(values));
   }
}
