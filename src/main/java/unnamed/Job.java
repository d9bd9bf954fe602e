package unnamed;

import java.util.concurrent.CancellationException;

/**
 * The job element of a coroutine context.
 */
public interface Job extends Element {
   /**
    * Whether the job is still active.
    */
   boolean isActive();

   /**
    * Why the job was cancelled.
    */
   CancellationException getCancellationException();
}
