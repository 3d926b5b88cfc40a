/*
 * On success, stores the session handle, builds its config and releases queued actions. On error,
 * fails the shared state.
 */
package unnamed;

import android.os.Build;

import java.util.ArrayList;

public final class SessionListener extends ConversationRefresher {
    public final SessionHolder owner;

    public SessionListener(SessionHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onError(Throwable error) {
        this.owner.state.fail(error);
    }

    @Override
    public final void onSuccess(SessionHandle handle) {
        SessionHolder owner = this.owner;
        owner.handle = handle;
        SessionState state = owner.state;
        // The last argument comes from Api34Compat on API 34 and above, and from
        // LocaleHelper.createLegacy below that.
        ConfigStore store = new ConfigStore(owner.handle, state.key, state.options,
                Build.VERSION.SDK_INT >= 34 ? Api34Compat.create() : LocaleHelper.createLegacy());
        owner.config = store;
        state = owner.state;
        ArrayList actions = new ArrayList();
        // Setting the status and draining pending happen under the write lock, so no action can be
        // queued between the two steps and lost.
        state.lock.writeLock().lock();
        try {
            state.status = 1;
            actions.addAll(state.pending);
            state.pending.clear();
        } finally {
            state.lock.writeLock().unlock();
        }
        // Posts the drained snapshot after the lock is released, so the queued actions run on the
        // handler's thread.
        state.handler.post(new SessionRunnable(actions, state.status, null));
    }
}
