package unnamed;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * Stored preferences to migrate: every key, or only keysToMigrate when that is not null.
 */
public final class PrefsSource {
    public SharedPreferences preferences;
    public Set keysToMigrate;
}
