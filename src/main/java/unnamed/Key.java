package unnamed;

/**
 * The key that an element is found under in a coroutine context.
 */
public interface Key {
}
