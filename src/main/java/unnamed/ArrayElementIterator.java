package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an array from its first element; kind 0 is read-only, so remove is not supported.
 */
public final class ArrayElementIterator implements Iterator {
    public final Object[] array;
    public final byte kind;
    public int index;

    public ArrayElementIterator(Object[] array, byte kind) {
        this.array = array;
        this.kind = kind;
    }

    @Override
    public final boolean hasNext() {
        return index < array.length;
    }

    @Override
    public final Object next() {
        if (index >= array.length) {
            throw new NoSuchElementException();
        }
        return array[index++];
    }
}
