package unnamed;

import androidx.core.os.LocaleListCompat;

/**
 * From API 34 the default locale list already holds the user's per-app and regional choices, so
 * it is the locale source as it is.
 */
public final class Api34Compat {
    public static LocaleListCompat create() {
        return LocaleListCompat.getDefault();
    }
}
