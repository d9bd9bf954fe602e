/*
 * Adds an arity to BaseContinuation; subclasses implement create to make a bound instance for each
 * call.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/**
 * A suspending lambda of the given arity; create binds a fresh copy to a completion.
 */
public abstract class SuspendLambda extends BaseContinuation {
   public final int arity;

   public SuspendLambda(int arity, Continuation completion) {
      super(completion);
      this.arity = arity;
   }

   public abstract Continuation create(Object value, Continuation completion);
}
