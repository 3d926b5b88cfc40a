/*
 * Lets a BackCallback be registered where the platform expects an OnBackInvokedCallback;
 * onBackInvoked passes each invocation straight through, with nothing added before or after.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

/**
 * Hands the platform's back invocation to a BackCallback.
 */
public final class BackInvokedCallbackAdapter implements OnBackInvokedCallback {
    public final BackCallback callback;
    public final byte kind;

    public BackInvokedCallbackAdapter(BackCallback callback, byte kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void onBackInvoked() {
        callback.onBackInvoked();
    }
}
