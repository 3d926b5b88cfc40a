package unnamed;

import android.os.StrictMode;

import java.util.concurrent.ThreadFactory;

/**
 * Threads that run their task at the given process priority and StrictMode thread policy
 * (TaskRunnable kind 6 applies both first).
 */
public final class PriorityThreadFactory implements ThreadFactory {
    public final int threadPriority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public PriorityThreadFactory(int threadPriority, StrictMode.ThreadPolicy threadPolicy) {
        this.threadPriority = threadPriority;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(new TaskRunnable(this, r, (byte) 6));
    }
}
