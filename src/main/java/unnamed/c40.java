package unnamed;

public final class c40 {
   private c40() {
   }

   public static String stringPlus(String text, Object other) {
      return text + other;
   }
}
