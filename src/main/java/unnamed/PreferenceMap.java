package unnamed;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preference values by PrefKey. A frozen map takes no more values; Set values are stored as
 * read-only copies.
 */
public final class PreferenceMap {
    public final Map map;
    public final boolean frozen;

    public PreferenceMap(Map map, boolean frozen) {
        this.map = map;
        this.frozen = frozen;
    }

    public final Map asMap() {
        return Collections.unmodifiableMap(map);
    }

    public final void set(PrefKey key, Object value) {
        if (frozen) {
            throw new IllegalStateException("Preferences are frozen");
        }
        map.put(key, value instanceof Set ? Collections.unmodifiableSet(new LinkedHashSet((Set) value)) : value);
    }
}
