package unnamed;

import android.widget.ImageView;

/**
 * Runs on the main thread: a contact whose avatar cannot be shown gets the default app icon, unless
 * the recycled view is bound to another peer by now (its tag holds the bound peer id).
 */
public final class AvatarFallbackTask implements Runnable {
    public final String peerId;
    public final ImageView view;
    public final byte kind;

    public AvatarFallbackTask(String peerId, ImageView view, byte kind) {
        this.peerId = peerId;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.peerId.equals(this.view.getTag())) {
            this.view.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }
}
