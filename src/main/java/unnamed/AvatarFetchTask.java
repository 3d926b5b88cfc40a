package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ixnolio.txat.ContactsActivity;

/**
 * A contact row's avatar. Kind 1 runs on the activity's executor: it downloads the https URL (then
 * its local form) into the cache file, decodes it into peerCache and posts kind 0, which shows the
 * cached bitmap on the main thread if the view is still bound to that peer. Any failure posts the
 * default icon.
 */
public final class AvatarFetchTask implements Runnable {
    public final ContactsActivity activity;
    public final String avatarUrl;
    public final String peerId;
    public final File cacheFile;
    public final ImageView view;
    public final byte kind;

    public AvatarFetchTask(ContactsActivity activity, String avatarUrl, String peerId, File cacheFile, ImageView view, byte kind) {
        this.activity = activity;
        this.avatarUrl = avatarUrl;
        this.peerId = peerId;
        this.cacheFile = cacheFile;
        this.view = view;
        this.kind = kind;
    }

    /** Writes the body of a 200 answer to target through a temporary file; false on any failure. */
    static boolean download(String url, File target) {
        HttpURLConnection conn = null;
        File part = new File(target.getPath() + ".part");
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) return false;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return part.length() > 0 && part.renameTo(target);
        } catch (Exception e) {
            part.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public final void run() {
        ContactsActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                Bitmap bitmap;
                synchronized (activity.peerCache) {
                    bitmap = (Bitmap) activity.peerCache.get(this.peerId);
                }
                if (bitmap != null && this.peerId.equals(this.view.getTag())) {
                    this.view.setImageBitmap(bitmap);
                    this.view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                return;
            }
            default: {
                String localUrl = AppHelpers.rewriteToLocal(this.avatarUrl);
                Bitmap bitmap = null;
                if (download(this.avatarUrl, this.cacheFile) || (localUrl != null && download(localUrl, this.cacheFile))) {
                    bitmap = BitmapFactory.decodeFile(this.cacheFile.getAbsolutePath());
                }
                if (bitmap == null) {
                    activity.mainHandler.post(new AvatarFallbackTask(this.peerId, this.view, (byte) 0));
                    return;
                }
                synchronized (activity.peerCache) {
                    activity.peerCache.put(this.peerId, bitmap);
                }
                activity.mainHandler.post(new AvatarFetchTask(activity, this.avatarUrl, this.peerId, this.cacheFile, this.view, (byte) 0));
                return;
            }
        }
    }
}
