/*
 * Declares lookup, removal, merging and folding over a coroutine context's elements.
 */
package unnamed;

/**
 * A coroutine's context: a set of elements, each under its key.
 */
public interface CoroutineContext {
   Object fold(Object initial, Function2 operation);

   Element get(Key key);

   CoroutineContext minusKey(Key key);

   CoroutineContext plus(CoroutineContext context);
}
