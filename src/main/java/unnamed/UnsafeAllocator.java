package unnamed;

public final class UnsafeAllocator {
   /**
    * Gson's allocator, which makes instances without running a constructor.
    */
   public static final com.google.gson.internal.UnsafeAllocator a = com.google.gson.internal.UnsafeAllocator.INSTANCE;

   private UnsafeAllocator() {
   }
}
