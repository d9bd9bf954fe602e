/*
 * Declares one suspending step that takes a value and the caller's continuation.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/**
 * A suspending function that RestartableContinuation enters again on resume.
 */
public interface AsyncProcessor {
   Object process(Object value, Continuation continuation);
}
