package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Downloads an update APK into the cache folder, which the FileProvider shares with the installer.
 */
public final class UpdateDownloader {

    /** The file named as the URL's last segment, or null when the download gives no file. */
    public static File downloadApk(Context context, String url) {
        File apk = new File(context.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
        return AvatarFetchTask.download(url, apk) ? apk : null;
    }
}
