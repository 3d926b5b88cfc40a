package unnamed;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a message as a long toast on the screen in front; posted to the main thread. With no
 * screen in front there is nobody to show it to.
 */
public final class ToastRunnable implements Runnable {
    public final byte kind;
    public final String message;

    public ToastRunnable(String message, byte kind) {
        this.kind = kind;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                Activity activity = ForegroundActivity.current;
                if (activity != null) {
                    Toast.makeText(activity, this.message, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
