package unnamed;

/**
 * The scope a suspending lambda runs in.
 */
public interface CoroutineScope {
}
