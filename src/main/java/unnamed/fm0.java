package unnamed;

public final class fm0 {
   private fm0() {
   }

   /**
    * The integers from start up to end, end left out.
    */
   public static IntRange until(int start, int end) {
      return new IntRange(start, end - 1);
   }
}
