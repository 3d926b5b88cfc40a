/*
 * Stateless singleton that adapts a BackCallback into a platform OnBackInvokedCallback and
 * registers or unregisters such callbacks on an OnBackInvokedDispatcher.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class BackCallbackHelper {
    public static final BackCallbackHelper INSTANCE = new BackCallbackHelper();

    public final OnBackInvokedCallback createBackCallback(BackCallback callback) {
        return new BackInvokedCallbackAdapter(callback, (byte) 1);
    }

    /**
     * Takes Object parameters and casts them, so a wrong type throws ClassCastException; priority
     * goes straight to the dispatcher.
     */
    public final void registerBackCallback(Object dispatcher, int priority, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(priority, (OnBackInvokedCallback) callback);
    }

    public final void unregisterBackCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
