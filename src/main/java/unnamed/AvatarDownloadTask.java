package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ixnolio.txat.ChatActivity;

/**
 * Downloads the peer's avatar for the chat header on the executor, keeps it in the cache file
 * loadPeerAvatar reads, and hands the bitmap to the main thread (DispatchRunnable2 kind 0), which
 * shows it only while the same peer is on screen. A failed download leaves the default icon.
 */
public final class AvatarDownloadTask implements Runnable {
    public final byte kind;
    public final ChatActivity activity;
    public final String url;
    public final File cacheFile;
    public final String peerTxatId;
    public final ImageView target;

    public AvatarDownloadTask(ChatActivity activity, String url, File cacheFile, String peerTxatId, ImageView target, byte kind) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
        this.cacheFile = cacheFile;
        this.peerTxatId = peerTxatId;
        this.target = target;
    }

    /** The body of a 200 answer, or null on any failure. */
    private static byte[] download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                // The https URL first, then its local form.
                byte[] data = download(this.url);
                if (data == null) {
                    String localUrl = AppHelpers.rewriteToLocal(this.url);
                    if (localUrl != null) data = download(localUrl);
                }
                Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if (bitmap == null) return;
                try (FileOutputStream out = new FileOutputStream(this.cacheFile)) {
                    out.write(data);
                } catch (Exception e) {
                    Log.w("ChatActivity", "avatar no guardado en caché", e);
                }
                this.activity.handler.post(new DispatchRunnable2(this.activity, this.peerTxatId, this.target, bitmap, (byte) 0));
                return;
            }
        }
    }
}
