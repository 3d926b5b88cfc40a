package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Where a session's loading stands: status 0 while loading, 1 loaded, 2 failed. Actions waiting
 * for the outcome are queued in pending; status and pending change only under the write lock,
 * and the drained actions are handed to the main-thread handler.
 */
public final class SessionState {
    public final ReadWriteLock lock = new ReentrantReadWriteLock();
    public final ArrayList pending = new ArrayList();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int status;
    public Object key;
    public Object options;

    public final void fail(Throwable error) {
        ArrayList actions = new ArrayList();
        lock.writeLock().lock();
        try {
            status = 2;
            actions.addAll(pending);
            pending.clear();
        } finally {
            lock.writeLock().unlock();
        }
        handler.post(new SessionRunnable(actions, status, error));
    }
}
