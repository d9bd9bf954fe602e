/*
 * Keeps one coroutine context per thread in a ThreadLocal. A caller saves the value that update
 * returns and passes it back to restore, so the earlier context returns after the coroutine step.
 */
package unnamed;

/**
 * Installs a coroutine's context as the running thread's while it resumes, and puts the earlier
 * one back afterwards.
 */
public final class ThreadContext {
   public static final UndefinedMarker NO_THREAD_ELEMENTS = new UndefinedMarker("NO_THREAD_ELEMENTS");
   /**
    * Each thread sees only the context it installed.
    */
   private static final ThreadLocal<CoroutineContext> current = new ThreadLocal<>();

   private ThreadContext() {
   }

   /**
    * A count of 0 (or none) means the context has no thread elements and nothing is installed.
    * Otherwise the thread's earlier context is returned for restoreThreadContext.
    */
   public static Object updateThreadContext(CoroutineContext context, Object countOrElement) {
      if (countOrElement == null || Integer.valueOf(0).equals(countOrElement)) return NO_THREAD_ELEMENTS;
      CoroutineContext previous = current.get();
      // The earlier value may be null when nothing was installed before; restore puts that null
      // back.
      current.set(context);
      return previous;
   }

   public static void restoreThreadContext(CoroutineContext context, Object oldState) {
      // The marker means update changed nothing, so nothing is restored.
      if (oldState != NO_THREAD_ELEMENTS) current.set((CoroutineContext) oldState);
   }
}
