/*
 * Picks the TaskRunnable kind from its own kind when run, so the task and listener reach the
 * executor only at that moment.
 */
package unnamed;

/**
 * Hands the task to executorHolder.executor inside a TaskRunnable.
 */
public final class DispatchRunnable implements Runnable{
    public final byte kind;
    public final ExecutorHolder executorHolder;
    public final Runnable task;
    public final ResultListener listener;

    public DispatchRunnable(ExecutorHolder executorHolder, Runnable task, ResultListener listener,
                            byte kind){
        this.kind = kind;
        this.executorHolder = executorHolder;
        this.task = task;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The mapping is not by equal value: kind 0 gives 0, kind 1 gives 2, and every other kind
        // gives 1.
        switch (kind){
            case 0:
                executorHolder.executor.execute(new TaskRunnable(task, listener, (byte) 0));
                break;
            case 1:
                executorHolder.executor.execute(new TaskRunnable(task, listener, (byte) 2));
                break;
            default:
                executorHolder.executor.execute(new TaskRunnable(task, listener, (byte)1));
                break;
        }
    }
}
