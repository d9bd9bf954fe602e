package kotlin.coroutines;

import unnamed.CoroutineContext;

/** Stand-in for the Kotlin runtime's Continuation. */
public interface Continuation {
   /**
    * Returns unnamed.CoroutineContext here, not kotlin.coroutines.CoroutineContext.
    */
   CoroutineContext getContext();

   void resumeWith(Object result);
}
