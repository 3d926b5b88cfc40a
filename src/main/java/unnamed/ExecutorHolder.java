package unnamed;

import java.util.concurrent.Executor;

/**
 * Holds the executor DispatchRunnable hands its work to.
 */
public final class ExecutorHolder {
    public final Executor executor;

    public ExecutorHolder(Executor executor) {
        this.executor = executor;
    }
}
