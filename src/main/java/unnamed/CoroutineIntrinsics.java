/*
 * Holds the single marker a suspending call returns when it suspended; callers compare it by
 * identity.
 */
package unnamed;

public final class CoroutineIntrinsics {
   private static final UndefinedMarker COROUTINE_SUSPENDED = new UndefinedMarker("COROUTINE_SUSPENDED");

   private CoroutineIntrinsics() {
   }

   /**
    * What a suspending call returns when it did suspend.
    */
   public static Object getCOROUTINE_SUSPENDED() {
      return COROUTINE_SUSPENDED;
   }
}
