package unnamed;

import android.app.Activity;
import android.widget.ImageView;

import org.ixnolio.txat.TxatFirebaseMessagingService;

/**
 * Downloads the account photo on its own thread and shows it in the view on the main thread. A
 * failed download leaves the view as it is.
 */
public final class AvatarLoader implements Runnable {
    public final Activity activity;
    public final String url;
    public final ImageView view;

    public AvatarLoader(Activity activity, String url, ImageView view) {
        this.activity = activity;
        this.url = url;
        this.view = view;
    }

    @Override
    public final void run() {
        TxatFirebaseMessagingService.fetchAvatarInto(this.url, this.activity, this.view);
    }
}
