/*
 * Casts the continuation to ScopeRestore when it implements that interface and otherwise returns
 * null, so callers can test the result for null.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class DispatchUtils {
   private DispatchUtils() {
   }

   /**
    * The completion that restores the thread context itself, when the continuation is one.
    */
   public static ScopeRestore updateUndispatchedCompletion(Continuation continuation, CoroutineContext context, Object oldValue) {
      return continuation instanceof ScopeRestore ? (ScopeRestore) continuation : null;
   }
}
