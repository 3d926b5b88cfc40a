package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * The language the user picks in Settings. It is kept as a BCP 47 tag in the app-locales record
 * file (AppHelpers.saveLocales / readLocales); "" means the system language. Every screen wraps
 * its base context with wrap() in attachBaseContext, so resources resolve in that language.
 */
public final class LocaleHelper {

    /** Stores the chosen language tag ("es", "en"), or "" / null for the system language. */
    public static void setLanguage(Context context, String languageTag) {
        AppHelpers.saveLocales(context, languageTag == null ? "" : languageTag);
    }

    /** The stored tag, "" when the system language is in use. */
    public static String getLanguage(Context context) {
        return AppHelpers.readLocales(context);
    }

    /** Returns base unchanged for the system language, else a context configured for the stored one. */
    public static Context wrap(Context base) {
        String tag = getLanguage(base);
        if (tag == null || tag.isEmpty()) return base;
        Locale locale = Locale.forLanguageTag(tag);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    /** Before API 34 the locales come from the default list, adjusted to the device's settings. */
    public static LocaleListCompat createLegacy() {
        return LocaleListCompat.getAdjustedDefault();
    }
}
