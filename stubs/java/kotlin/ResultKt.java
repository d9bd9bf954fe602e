package kotlin;

/** Stand-in for the Kotlin runtime's throwOnFailure: a failed Result throws its exception. */
public final class ResultKt {
   private ResultKt() {
   }

   public static void throwOnFailure(Object result) {
      if (result instanceof Result.Failure) ResultKt.<RuntimeException>sneakyThrow(((Result.Failure) result).exception);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
