/*
 * Declares one method answering whether to clear the thread context.
 */
package unnamed;

/**
 * A completion resumed without dispatch, which decides whether the thread context is restored.
 */
public interface ScopeRestore {
   boolean clearThreadContext();
}
