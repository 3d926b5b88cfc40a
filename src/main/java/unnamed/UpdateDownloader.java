package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an update APK into the cache folder, which the FileProvider shares with the installer.
 */
public final class UpdateDownloader {

    /**
     * The file named as the URL's last segment, or null when the answer is not 200, is empty or
     * the download fails; a partial file is deleted.
     */
    public static File downloadApk(Context context, String url) {
        File apk = new File(context.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (apk.length() > 0) return apk;
        } catch (Exception e) {
            Log.w("TxatUpdater", "download failed: " + url, e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        apk.delete();
        return null;
    }
}
