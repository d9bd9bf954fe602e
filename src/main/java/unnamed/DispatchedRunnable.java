/*
 * Abstract scheduled task that resumes a dispatched continuation with a state supplied by the
 * subclass. run gets the state from takeState and classifies it with getExceptionalResult and
 * getSuccessfulResult. For resume modes 1 and 2 it also checks the Job in the delegate's context,
 * and an inactive job turns the resumption into a failure carrying its cancellation exception.
 * Thread-context elements are installed around the resume and restored afterwards. Any throwable
 * escaping run is wrapped and reported to the context's coroutine exception handler instead of
 * propagating.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.Result;
import kotlin.coroutines.Continuation;

public abstract class DispatchedRunnable extends ScheduledTask {
   /**
    * Only the values 1 and 2 make run consult the Job in the delegate's context; any other value
    * resumes without a cancellation check.
    */
   public int resumeMode;

   public DispatchedRunnable(int resume) {
      super(0L, false);
      this.resumeMode = resume;
   }

   /**
    * run casts this to DispatchedContinuation, so a different type raises ClassCastException,
    * which run's outer catch passes to handleFatalException.
    */
   public abstract Continuation getContinuation();

   /**
    * Only a CompletedExceptionally state yields a throwable, its cause. Every other
    * state, including null, gives null.
    */
   public Throwable getExceptionalResult(Object state) {
      boolean exceptional;
      if (state instanceof CompletedExceptionally) {
         exceptional = true;
      } else {
         exceptional = false;
      }

      Throwable result;
      Object candidate;
      if (exceptional) {
         candidate = state;
      } else {
         candidate = null;
      }

      CompletedExceptionally completed = (CompletedExceptionally)candidate;
      if (completed != null) {
         result = completed.cause;
      } else {
         result = null;
      }
      return result;
   }

   /**
    * Default passes the state through unchanged. run calls it only when getExceptionalResult
    * returned null and no inactive Job took over the resumption.
    */
   public Object getSuccessfulResult(Object state) {
      return state;
   }

   /**
    * Reports through the handler of the continuation's context rather than throwing. run sends any
    * throwable here, including those thrown from resumeWith itself.
    */
   public final void handleFatalException(Throwable error) {
      CoroutineException fatal = new CoroutineException("Fatal exception in coroutines machinery for " + this + ". Please read KDoc to 'handleFatalException' method and report this incident to maintainers", error);
      ExceptionHandlers.handleCoroutineException(this.getContinuation().getContext(), fatal);
   }

   /**
    * No-op hook. run calls it with the job's cancellation exception just before resuming the
    * delegate with that same failure.
    */
   public void handleCancellation(CancellationException exception) {
   }

   /**
    * Supplies the state to resume with. run calls it once per run, after the thread context has
    * been installed.
    */
   public abstract Object takeState();

   @Override
   public final void run() {
      try {
         DispatchedContinuation dispatched = (DispatchedContinuation)this.getContinuation();
         Continuation delegate = dispatched.delegate;
         Object countOrElement = dispatched.countOrElement;
         CoroutineContext context = delegate.getContext();
         // Keeps the previous thread-context values in oldValue so that the same context can be
         // restored after resuming.
         Object oldValue = ThreadContext.updateThreadContext(context, countOrElement);
         Job job = null;
         ScopeRestore undispatched;
         // Only when thread elements were actually installed is an undispatched-completion record
         // requested; that record later decides whether this frame restores the context.
         if (oldValue != ThreadContext.NO_THREAD_ELEMENTS) {
            undispatched = DispatchUtils.updateUndispatchedCompletion(delegate, context, oldValue);
         } else {
            undispatched = null;
         }

         try {
            CoroutineContext jobContext = delegate.getContext();
            Object state = this.takeState();
            Throwable exception = this.getExceptionalResult(state);
            // An exceptional state never looks up the Job, so job stays null and the state's own
            // exception is delivered.
            if (exception == null) {
               int mode = this.resumeMode;
               boolean cancellable;
               if (mode != 1 && mode != 2) {
                  cancellable = false;
               } else {
                  cancellable = true;
               }

               // only cancellable resume modes look up the job
               if (cancellable) {
                  job = (Job)jobContext.get(JobKey.INSTANCE);
               }
            }

            // If the job is not active, the continuation resumes with the job's cancellation
            // exception even if the state was successful. handleCancellation sees that exception
            // first.
            if (job != null && !job.isActive()) {
               CancellationException cause = job.getCancellationException();
               this.handleCancellation(cause);
               delegate.resumeWith(Result.constructor_impl(new Result.Failure(cause)));
            } else if (exception != null) {
               delegate.resumeWith(Result.constructor_impl(new Result.Failure(exception)));
            } else {
               delegate.resumeWith(Result.constructor_impl(this.getSuccessfulResult(state)));
            }
         } catch (Throwable e) {
            // On failure the context is restored before rethrowing, unless a record exists and its
            // clearThreadContext returns false. The rethrow then reaches the outer catch.
            if (undispatched == null || undispatched.clearThreadContext()) {
               ThreadContext.restoreThreadContext(context, oldValue);
            }
            throw e;
         }

         // The success path follows the same rule: when the record's clearThreadContext returns
         // false, restoring is skipped here.
         if (undispatched != null && !undispatched.clearThreadContext()) {
            return;
         }
         ThreadContext.restoreThreadContext(context, oldValue);
      } catch (Throwable e) {
         // Errors from resuming or restoring end here, so run itself does not throw.
         this.handleFatalException(e);
      }
   }
}
