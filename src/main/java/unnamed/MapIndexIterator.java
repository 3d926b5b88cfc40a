package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a HashArrayMap by index; kind 1 yields its values. remove deletes the entry just
 * returned from the map.
 */
public final class MapIndexIterator implements Iterator {
    public final HashArrayMap map;
    public final byte kind;
    public int index;
    public boolean canRemove;

    public MapIndexIterator(HashArrayMap map, byte kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public final boolean hasNext() {
        return index < map.size;
    }

    @Override
    public final Object next() {
        if (index >= map.size) {
            throw new NoSuchElementException();
        }
        canRemove = true;
        return map.valueAt(index++);
    }

    @Override
    public final void remove() {
        if (!canRemove) {
            throw new IllegalStateException();
        }
        map.removeAt(--index);
        canRemove = false;
    }
}
