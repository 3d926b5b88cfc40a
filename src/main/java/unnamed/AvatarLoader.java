package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(this.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) return;
            Bitmap bitmap;
            try (InputStream in = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) return;
            ImageView view = this.view;
            this.activity.runOnUiThread(() -> {
                view.setImageBitmap(bitmap);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            });
        } catch (Exception e) {
            Log.w("TxatSettings", "account photo not loaded", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
