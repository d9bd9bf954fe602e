package unnamed;

import java.util.Collection;

public final class y9 {
   private y9() {
   }

   /**
    * The size of a collection, or 10 for any other iterable, as a list's starting capacity.
    */
   public static int Z(Iterable<?> items) {
      return items instanceof Collection ? ((Collection<?>) items).size() : 10;
   }
}
