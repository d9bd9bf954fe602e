/*
 * Passes an exception straight to the uncaught exception handler of whichever thread calls it.
 */
package unnamed;

public final class ExceptionHandlers {
   private ExceptionHandlers() {
   }

   /**
    * Hands an exception that no coroutine can take to the current thread's uncaught handler.
    */
   public static void handleCoroutineException(CoroutineContext context, Throwable exception) {
      Thread thread = Thread.currentThread();
      thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
   }
}
