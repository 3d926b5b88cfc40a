package unnamed;

import org.ixnolio.txat.ChatActivity;

/**
 * The chat's periodic refresh, posted on the main handler five seconds after resume: it fetches
 * pending messages on the executor and posts itself again, until onPause removes it.
 */
public final class RefreshRunnable implements Runnable {
    public final byte kind;
    public final ChatActivity activity;

    public RefreshRunnable(ChatActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                ChatActivity activity = this.activity;
                activity.executor.execute(new ChatUiTask(activity, (byte) 0));
                activity.handler.postDelayed(this, 5_000L);
                return;
            }
        }
    }
}
