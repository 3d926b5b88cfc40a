package unnamed;

import java.util.ArrayList;

/**
 * Keys and values kept in insertion order in two parallel lists, reached by index; size is the
 * entry count.
 */
public class BaseArrayMap {
    public final ArrayList keys = new ArrayList();
    public final ArrayList values = new ArrayList();
    public int size;

    public final Object valueAt(int index) {
        return values.get(index);
    }

    /**
     * Index of the first entry holding value (null matches null), or -1.
     */
    public final int indexOfValue(Object value) {
        return values.indexOf(value);
    }

    /**
     * Removes the entry at index; later entries move down by one. Returns its value.
     */
    public final Object removeAt(int index) {
        keys.remove(index);
        size--;
        return values.remove(index);
    }

    public final void clear() {
        keys.clear();
        values.clear();
        size = 0;
    }

    public final boolean isEmpty() {
        return size <= 0;
    }
}
