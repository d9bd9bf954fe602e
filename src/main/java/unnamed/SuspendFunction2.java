/*
 * Declares invoke taking one argument plus the continuation to resume.
 */
package unnamed;

/**
 * A suspending function of two arguments; the second is the caller's continuation.
 */
public interface SuspendFunction2 {
   Object invoke(Object first, Object completion);
}
