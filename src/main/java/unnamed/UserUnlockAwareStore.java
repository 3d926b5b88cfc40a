/*
 * Defers store work until the device user is unlocked. Reads and syncs run as UnlockTask kinds 0
 * and 1 on the given executor, but only after UserManager reports the user unlocked; otherwise
 * they resolve at once.
 */
package unnamed;

import android.content.Context;
import android.os.UserManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.components.Lazy;

import java.util.Set;
import java.util.concurrent.Executor;

public final class UserUnlockAwareStore  implements StoreReader, StoreWriter {
    public final Context context;
    public final Executor executor;
    public final Set keys;
    public final StoreCallback callback;
    public final Lazy lazyValue;

    public UserUnlockAwareStore(Context context, String name, Set keys, StoreCallback callback, Executor executor) {
        // The value loader, kind 1, runs only when lazyValue is first read.
        lazyValue = new Lazy(new ValueLoader(context, name, (byte) 1));
        this.keys = keys;
        this.executor = executor;
        this.callback = callback;
        this.context = context;
    }

    public final Task loadWhenUnlocked() {
        UserManager um = context.getSystemService(UserManager.class);
        if (!um.isUserUnlocked()) {
            // While the user is locked, the read resolves immediately to an empty string instead
            // of touching storage.
            return ContactSyncNotifier.immediate("");
        }
        return ContactSyncNotifier.submit(executor, new UnlockTask(this,(byte)0));
    }

    public final void syncWhenUnlocked() {
        // With no keys there is nothing to sync, so no task is submitted; the resulting task is
        // discarded in every branch.
        if (keys.size() <= 0) {
            ContactSyncNotifier.immediate(null);
            return;
        }

        UserManager um = context.getSystemService(UserManager.class);

        if (!um.isUserUnlocked()) {
            ContactSyncNotifier.immediate(null);
            return;
        }

        ContactSyncNotifier.submit(executor, new UnlockTask(this,(byte)1));
    }
}
