package kotlin;

/**
 * Stand-in for the Kotlin runtime's Result: a success is the value itself, a failure is boxed in
 * Failure.
 */
public final class Result {
   private Result() {
   }

   public static Object constructor_impl(Object value) {
      return value;
   }

   public static final class Failure {
      public final Throwable exception;

      public Failure(Throwable exception) {
         this.exception = exception;
      }
   }
}
