/*
 * Drains executor.queue on one thread, taking each task under the queue's lock and running it
 * outside that lock so other threads can still enqueue. executor.state and runIndex are read and
 * changed only while holding executor.queue.
 */
package unnamed;

import java.util.logging.Level;

/**
 * SequentialExecutor's worker: runs queued tasks one after another until the queue is empty.
 * States: 1 idle, 2 queuing, 3 queued, 4 running.
 */
public final class QueueWorker implements Runnable {
    public final SequentialExecutor executor;

    public QueueWorker(SequentialExecutor executor) {
        this.executor = executor;
    }

    @Override
    public final void run() {
        try {
            workOnQueue();
        } catch (Error e) {
            // An Error escaping a task leaves the executor idle again before it is rethrown, so
            // the state is not stuck at running.
            synchronized (executor.queue) {
                executor.state = 1;
            }
            throw e;
        }
    }

    private void workOnQueue() {
        boolean interrupted = false;
        boolean running = false;
        try {
            while (true) {
                Runnable task;
                synchronized (executor.queue) {
                    if (!running) {
                        // Another worker already drains the queue.
                        if (executor.state == 4) {
                            return;
                        }
                        // Counted once per drain, when this worker first takes over, not once per
                        // task.
                        executor.runIndex++;
                        executor.state = 4;
                        running = true;
                    }
                    task = (Runnable) executor.queue.poll();
                    // The empty check and the switch to idle happen under the same lock as the
                    // poll, so no task can slip in between them unseen.
                    if (task == null) {
                        executor.state = 1;
                        return;
                    }
                }
                // Clears the interrupt flag before each task so one task's interrupt does not
                // reach the next; the finally block restores it.
                interrupted |= Thread.interrupted();
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // A failing task is only logged and the loop goes on; Errors are not caught
                    // here and reach run.
                    SequentialExecutor.LOG.log(Level.SEVERE, "Exception while executing runnable " + task, e);
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
