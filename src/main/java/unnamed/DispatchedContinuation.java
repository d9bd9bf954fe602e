package unnamed;

import kotlin.coroutines.Continuation;

/**
 * A continuation resumed through a dispatcher: g is the continuation it resumes, i the count of
 * thread context elements (or the one element) of its context.
 */
public class DispatchedContinuation implements Continuation {
   public final Continuation g;
   public final Object i;

   public DispatchedContinuation(Continuation g, Object i) {
      this.g = g;
      this.i = i;
   }

   @Override
   public CoroutineContext getContext() {
      return g.getContext();
   }

   @Override
   public void resumeWith(Object result) {
      g.resumeWith(result);
   }
}
