package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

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

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                // The https URL first, then its local form, into the cache file loadPeerAvatar reads.
                String localUrl = AppHelpers.rewriteToLocal(this.url);
                Bitmap bitmap = null;
                if (AvatarFetchTask.download(this.url, this.cacheFile) || (localUrl != null && AvatarFetchTask.download(localUrl, this.cacheFile))) {
                    bitmap = BitmapFactory.decodeFile(this.cacheFile.getAbsolutePath());
                }
                if (bitmap == null) return;
                this.activity.handler.post(new DispatchRunnable2(this.activity, this.peerTxatId, this.target, bitmap, (byte) 0));
                return;
            }
        }
    }
}
