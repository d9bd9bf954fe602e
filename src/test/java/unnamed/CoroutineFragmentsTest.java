/*
 * Tests coroutine pieces of package unnamed with plain JUnit, using hand-built contexts. Resumed
 * records each result it is resumed with, job builds a context holding one Job under JobKey, and
 * run dispatches a state through DispatchedRunnable to a DispatchedContinuation wrapped around a
 * Resumed. The tests check which of state, failure or cancellation the continuation receives for
 * each job and mode, what an empty context returns, and how RestartableContinuation calls its
 * processor again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.Result;
import kotlin.coroutines.Continuation;

import org.junit.Test;

/** Plain JUnit: these fragments need no Android, and Robolectric keeps kotlin.* outside its sandbox. */
public class CoroutineFragmentsTest {
  /**
   * Results are kept in resumption order; a null result throws IllegalStateException, and the
   * null-state case relies on this to raise an error inside run.
   */
  static final class Resumed implements Continuation {
    final CoroutineContext context;
    final List<Object> results = new ArrayList<>();

    Resumed(CoroutineContext context) {
      this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
      return context;
    }

    @Override
    public void resumeWith(Object result) {
      if (result == null) throw new IllegalStateException("broken continuation");
      results.add(result);
    }
  }

  /** A context that holds just a job, active or cancelled. */
  static CoroutineContext job(boolean active, CancellationException cause) {
    return new Job() {
      public boolean isActive() {
        return active;
      }

      public CancellationException getCancellationException() {
        return cause;
      }

      // As a context of one element, the job's fold applies the operation once to itself, get and
      // minusKey recognise only JobKey, and plus simply returns the other context.
      public Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
      }

      public Element get(Key key) {
        return key == JobKey.INSTANCE ? this : null;
      }

      public CoroutineContext minusKey(Key key) {
        return key == JobKey.INSTANCE ? EmptyCoroutineContext.INSTANCE : this;
      }

      public CoroutineContext plus(CoroutineContext context) {
        return context;
      }
    };
  }

  /**
   * run returns the first value the delegate was resumed with, or null if the runnable never
   * resumed it.
   */
  static Object run(Object state, CoroutineContext context, int mode) {
    Resumed delegate = new Resumed(context);
    new DispatchedRunnable(mode) {
      public Continuation getContinuation() {
        return new DispatchedContinuation(delegate, 0);
      }

      public Object takeState() {
        return state;
      }
    }.run();
    return delegate.results.isEmpty() ? null : delegate.results.get(0);
  }

  @Test
  public void dispatchedRunnableResumesWithStateFailureOrCancellation() {
    CancellationException cancelled = new CancellationException("stopped");
    IllegalStateException failure = new IllegalStateException("bad");
    // With an empty context or an active job the state passes through; an inactive job in mode 2
    // gives a Failure holding its cancellation, and mode 0 ignores the job.
    assertEquals("state", run("state", EmptyCoroutineContext.INSTANCE, 1));
    assertEquals("state", run("state", job(true, cancelled), 1));
    assertSame(cancelled, ((Result.Failure) run("state", job(false, cancelled), 2)).exception);
    assertEquals("state", run("state", job(false, cancelled), 0));
    // A CompletedExceptionally state resumes with its own exception, not with the job's
    // cancellation.
    assertSame(failure, ((Result.Failure) run(new CompletedExceptionally(failure), job(false, cancelled), 1)).exception);

    List<Throwable> fatal = new ArrayList<>();
    Thread thread = Thread.currentThread();
    Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
    // The current thread's handler is swapped in for this run only and restored in finally, so
    // later tests are not affected.
    thread.setUncaughtExceptionHandler((where, error) -> fatal.add(error));
    try {
      run(null, EmptyCoroutineContext.INSTANCE, 0);
    } finally {
      thread.setUncaughtExceptionHandler(previous);
    }
    // The IllegalStateException thrown by Resumed reaches the handler wrapped in a
    // CoroutineException.
    assertTrue(fatal.get(0) instanceof CoroutineException);
    assertTrue(fatal.get(0).getCause() instanceof IllegalStateException);
  }

  @Test
  public void emptyContextHoldsNothing() {
    CoroutineContext other = job(true, null);
    assertEquals("initial", EmptyCoroutineContext.INSTANCE.fold("initial", (a, b) -> "changed"));
    assertNull(EmptyCoroutineContext.INSTANCE.get(JobKey.INSTANCE));
    assertSame(other, EmptyCoroutineContext.INSTANCE.plus(other));
    assertSame(EmptyCoroutineContext.INSTANCE, EmptyCoroutineContext.INSTANCE.minusKey(JobKey.INSTANCE));
  }

  @Test
  public void restartableContinuationReentersProcessWithItself() {
    List<Object> calls = new ArrayList<>();
    AsyncProcessor processor = (value, continuation) -> {
      calls.add(value);
      calls.add(continuation);
      return "next";
    };
    RestartableContinuation continuation = new RestartableContinuation(processor, new Resumed(EmptyCoroutineContext.INSTANCE));
    // invokeSuspend stores its argument in result, sets the sign bit of label, calls process with
    // null and the continuation itself, and returns what process returns.
    assertEquals("next", continuation.invokeSuspend("resumed"));
    assertEquals("resumed", continuation.result);
    assertTrue((continuation.label & Integer.MIN_VALUE) != 0);
    assertNull(calls.get(0));
    assertSame(continuation, calls.get(1));
  }
}
