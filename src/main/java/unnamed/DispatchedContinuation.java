/*
 * Wraps a continuation and forwards both its context and its resumption to it unchanged.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/**
 * A continuation resumed through a dispatcher: delegate is the continuation it resumes,
 * countOrElement the count of thread context elements (or the one element) of its context.
 */
public class DispatchedContinuation implements Continuation {
   public final Continuation delegate;
   /**
    * Meant for ThreadContext.updateThreadContext, where null or 0 means nothing is installed on
    * the thread.
    */
   public final Object countOrElement;

   public DispatchedContinuation(Continuation delegate, Object countOrElement) {
      this.delegate = delegate;
      this.countOrElement = countOrElement;
   }

   @Override
   public CoroutineContext getContext() {
      return delegate.getContext();
   }

   @Override
   public void resumeWith(Object result) {
      // Resumption is passed straight to the delegate on the calling thread.
      delegate.resumeWith(result);
   }
}
