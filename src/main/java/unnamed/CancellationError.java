/*
 * A checked exception that carries only a message, with no cause.
 */
package unnamed;

/**
 * A refused or stopped speech task; its message is shown to the user as it is.
 */
public final class CancellationError extends Exception {
   public CancellationError(String message) {
      super(message);
   }
}
