/*
 * Runs one step of a suspending function each time it is resumed. If the step suspends again,
 * nothing is passed on. Otherwise the value or the error goes to the completion continuation.
 */
package unnamed;

import kotlin.Result;
import kotlin.coroutines.Continuation;

/**
 * A suspending function's own continuation: resuming runs its next step and hands the outcome to
 * the completion unless the step suspended again.
 */
public abstract class BaseContinuation implements Continuation {
   public final Continuation completion;

   public BaseContinuation(Continuation completion) {
      this.completion = completion;
   }

   public abstract Object invokeSuspend(Object result);

   @Override
   public CoroutineContext getContext() {
      return completion.getContext();
   }

   @Override
   public void resumeWith(Object result) {
      Object outcome;
      try {
         outcome = invokeSuspend(result);
         // A suspended step will resume this continuation later, so the completion must not hear
         // anything yet.
         if (outcome == CoroutineIntrinsics.getCOROUTINE_SUSPENDED()) return;
      } catch (Throwable error) {
         // A thrown error is wrapped as a failed Result, so the completion still learns of it.
         outcome = Result.constructor_impl(new Result.Failure(error));
      }
      completion.resumeWith(outcome);
   }
}
