/*
 * Resumes AsyncProcessor.process after a suspension. invokeSuspend stores the resumed result and
 * the flagged label in this object, then calls process again with a null first argument so that it
 * continues from the saved label.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class RestartableContinuation extends BaseContinuation {
   public int label;
   public Object result;
   public final AsyncProcessor owner;

   public RestartableContinuation(AsyncProcessor owner, Continuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // mark the call as resumed before re-entering the suspend function
      this.label |= Integer.MIN_VALUE;
      Object next = this.owner.process(null, this);
      return next;
   }
}
