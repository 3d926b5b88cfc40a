package unnamed;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * A UserUnlockAwareStore's work once the user's storage is readable. Kind 0 returns every
 * recorded entry as a JSON object (time in ms to value) and clears them; kind 1 records the
 * callback's current value under the current time.
 */
public final class UnlockTask implements Callable {
    public final UserUnlockAwareStore store;
    public final byte kind;

    public UnlockTask(UserUnlockAwareStore store, byte kind) {
        this.store = store;
        this.kind = kind;
    }

    @Override
    public final Object call() {
        SharedPreferences preferences = (SharedPreferences) store.lazyValue.get();
        synchronized (store) {
            switch (kind) {
                case 0: {
                    String entries = new JSONObject(preferences.getAll()).toString();
                    preferences.edit().clear().apply();
                    return entries;
                }
                default:
                    preferences.edit().putString(String.valueOf(System.currentTimeMillis()), store.callback.currentValue()).apply();
                    return null;
            }
        }
    }
}
