package unnamed;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

/**
 * Runs submitted tasks one at a time through the delegate, using the single drainRunnable worker.
 * The queue and state are changed only while holding the queue lock.
 */
public final class SequentialExecutor implements Executor {
    public static final Logger LOG = Logger.getLogger(SequentialExecutor.class.getName());

    public final Executor       delegate;

    public final ArrayDeque     queue   = new ArrayDeque();

    public int                  state   = 1;

    public long                 runIndex = 0;


    public SequentialExecutor(Executor executor) {
        this.delegate = (Executor) Preconditions.checkNotNull(executor);
    }

    @Override
    public final void execute(final Runnable task) {
        Preconditions.checkNotNull(task);
        final long oldRunCount;
        final RunnableWrapper submittedTask;
        synchronized (queue) {
            // A worker is already queued or running, so it will pick the task up
            if (state == 4 || state == 3) {
                queue.add(task);
                return;
            }
            oldRunCount = runIndex;
            // Only the submission that starts a new drain is wrapped and queued, so the failure
            // paths below can remove that entry by itself.
            submittedTask = new RunnableWrapper(task, (byte) 1);
            queue.add(submittedTask);
            state = 2;
        }

        try {
            // Called outside the lock. The worker may already have run before this returns, which
            // the runIndex check below allows for.
            delegate.execute(drainRunnable);
        } catch (RuntimeException e) {
            boolean removed;
            synchronized (queue) {
                // Take the task back out if no worker has started on it yet
                removed = (state == 1 || state == 2) && queue.removeLastOccurrence(submittedTask);
                // A rejection is swallowed only when the task was still queued
                if (!(e instanceof RejectedExecutionException) || removed) {
                    throw e;
                }
                return;
            }
        } catch (Error e) {
            // Errors always propagate. The task is still removed first if no worker has taken it.
            synchronized (queue) {
                if (state == 1 || state == 2) {
                    queue.removeLastOccurrence(submittedTask);
                }
                throw e;
            }
        }

        // An unlocked early exit; the locked check below makes the decision.
        if (state != 2) {
            return;
        }
        synchronized (queue) {
            // Only mark as queued if no run has happened since the submission
            if (runIndex != oldRunCount || state != 2) {
                return;
            }
            // State 3 is one of the values that make later execute calls only add to the queue.
            state = 3;
        }
    }

    /**
     * One worker instance is shared by every submission.
     */
    public final QueueWorker drainRunnable = new QueueWorker(this);

    @Override
    public final String toString() {
        return "SequentialExecutor@" + System.identityHashCode(this) + "{" + delegate + "}";
    }
}
