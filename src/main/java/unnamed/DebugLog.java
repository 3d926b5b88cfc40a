package unnamed;

import android.util.Log;

/**
 * The app's error reporting: error() logs and lets the caller go on with its fallback value,
 * fail() is for a broken contract and throws.
 */
public class DebugLog {
    public static final String TAG = "Txat";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
