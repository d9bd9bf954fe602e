/*
 * Holds the throwable that ended a coroutine, kept as its final state.
 */
package unnamed;

/**
 * The state of a coroutine that ended with a throwable.
 */
public class CompletedExceptionally {
   public final Throwable cause;

   public CompletedExceptionally(Throwable cause) {
      this.cause = cause;
   }
}
