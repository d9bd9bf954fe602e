/*
 * For example, until(2, 5) covers 2, 3 and 4, and until(3, 3) is empty.
 */
package unnamed;

public final class Ranges {
   private Ranges() {
   }

   /**
    * The integers from start up to end, end left out.
    */
   public static IntRange until(int start, int end) {
      return new IntRange(start, end - 1);
   }
}
