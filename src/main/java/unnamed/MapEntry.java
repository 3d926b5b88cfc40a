/*
 * Holds one key-value pair of a SmallSortedMap's sorted list, ordered by key through compareTo.
 * setValue checks the owning map before it changes the value, and equals and hashCode follow the
 * Map.Entry contract so that these entries match those of any other map.
 */
package unnamed;

import java.util.Map;

/**
 * An entry of a SmallSortedMap's sorted list; setValue fails once the map is immutable.
 */
public final class MapEntry implements Map.Entry, Comparable {
    public final SmallSortedMap map;
    public final Comparable key;
    public Object value;

    public MapEntry(SmallSortedMap map, Comparable key, Object value) {
        this.map = map;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object getKey() {
        return key;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    @Override
    public final Object setValue(Object newValue) {
        // The check runs before the write, so an immutable map throws and the old value stays.
        map.checkMutable();
        Object old = value;
        value = newValue;
        return old;
    }

    @Override
    public final int compareTo(Object other) {
        return key.compareTo(((MapEntry) other).key);
    }

    /**
     * Equal to any Map.Entry with equal key and value, as Map.Entry asks.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry other = (Map.Entry) o;
        return ContactSyncNotifier.areEqual(key, other.getKey()) && ContactSyncNotifier.areEqual(value, other.getValue());
    }

    @Override
    public final int hashCode() {
        // The key hash XOR the value hash, with null counted as 0. A key and value with equal
        // hashes give 0.
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public final String toString() {
        return key + "=" + value;
    }
}
