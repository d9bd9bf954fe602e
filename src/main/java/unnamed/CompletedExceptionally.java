package unnamed;

/**
 * The state of a coroutine that ended with a throwable.
 */
public class CompletedExceptionally {
   public final Throwable a;

   public CompletedExceptionally(Throwable a) {
      this.a = a;
   }
}
