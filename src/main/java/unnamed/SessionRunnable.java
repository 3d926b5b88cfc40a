package unnamed;

import java.util.List;

/**
 * Runs the actions that waited for a session to load once it has (status 1). After a failure
 * they are dropped and the error is logged.
 */
public final class SessionRunnable implements Runnable {
    public final List actions;
    public final int status;
    public final Throwable error;

    public SessionRunnable(List actions, int status, Throwable error) {
        this.actions = actions;
        this.status = status;
        this.error = error;
    }

    @Override
    public final void run() {
        if (status != 1) {
            DebugLog.error("Session failed to load", error);
            return;
        }
        for (Object action : actions) {
            ((Runnable) action).run();
        }
    }
}
