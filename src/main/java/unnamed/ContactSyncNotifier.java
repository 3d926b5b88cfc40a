package unnamed;

import android.content.Context;
import android.view.KeyEvent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.ixnolio.txat.TxatDatabaseHelper;
import org.ixnolio.txat.TxatIdentity;
import org.ixnolio.txat.VaultClient;

/**
 * The action bar of a screen (ToolbarActionBar drives one through the screen's Toolbar), plus
 * statics shared by the app and the library copies.
 */
public abstract class ContactSyncNotifier {

    public abstract boolean postInvalidateMenu();

    public abstract void cancelInvalidateMenu();

    public abstract boolean performKeyShortcut(int keyCode, KeyEvent event);

    public abstract boolean handleMenuKeyUp(KeyEvent event);

    public abstract boolean showOverflowMenu();

    public abstract void setSubtitleText(CharSequence subtitle);

    public abstract void setTitleText(String title);

    public abstract void setTitleIfNotOverridden(CharSequence title);

    public abstract boolean isOverflowMenuShowing();

    public abstract boolean collapseActionView();

    public abstract void setMenuVisibility(boolean visible);

    public abstract int getDisplayOptions();

    public abstract Context getThemedContext();

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * An already completed task holding value.
     */
    public static Task immediate(Object value) {
        return Tasks.forResult(value);
    }

    /**
     * Runs task on executor; the returned task completes with its result or its exception.
     */
    public static Task submit(Executor executor, Callable task) {
        return Tasks.call(executor, task);
    }

    /** The build named by the last update push, as saved under "latest_build"; null until read or saved. */
    public static String cachedLatestBuild;

    /** The saved update state: 0 none, 1 update available, 2 update required, 3 test build. */
    public static int getUpdateState(Context context) {
        return context.getSharedPreferences("txat_update_state", 0).getInt("state", 0);
    }

    public static void saveUpdateState(Context context, int state, String latestBuild) {
        context.getSharedPreferences("txat_update_state", 0).edit()
                .putInt("state", state).putString("latest_build", latestBuild).apply();
        cachedLatestBuild = latestBuild;
    }

    /**
     * The vault's view of the own account, from a snapshot. Its email is kept as the own email;
     * when its name, photo or public key differ from this device's, the own account is registered
     * again, since peers encrypt for the key the vault gives them.
     */
    public static void applyOwnProfile(Context context, String name, String email, String avatarUrl, String publicKey) {
        if (email != null && !email.isEmpty() && !"null".equals(email)) {
            TxatIdentity.saveOwnEmail(context, email);
        }
        TxatDatabaseHelper db = new TxatDatabaseHelper(context);
        if (!areEqual(name, db.getGoogleUserDisplayName()) || !areEqual(avatarUrl, db.getGoogleUserAvatar())
                || !areEqual(publicKey, TxatIdentity.getOrCreatePublicKey(context))) {
            VaultClient.registerOwnTokenFromLocalNow(context);
        }
    }
}
