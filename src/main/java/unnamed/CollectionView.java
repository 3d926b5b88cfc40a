/*
 * Implements Collection over one of two backings, chosen by kind. Kind 0 wraps an Object[] as a
 * read-only collection, and any other kind is a live view of the values stored in a HashArrayMap.
 * Each method switches on kind and either reads the array directly or goes through the map's size,
 * valueAt, indexOfValue and removeAt, so removals through the view change the map itself.
 * Iteration is handed to ArrayElementIterator or MapIndexIterator over the same data.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.CollectionToArray;

public final class CollectionView implements Collection {
    /**
     * 0 selects the array backing and every other value selects the map backing, so data must be
     * of the matching type.
     */
    public final byte kind;
    public final Object data;

    @Override
    public final Object[] toArray() {
        switch (kind) {
            case 0:
                Object[] array = (Object[]) data;
                // Returns a copy typed as Object[], so writes to the result do not reach the
                // wrapped array.
                return Arrays.copyOf(array, array.length, Object[].class);
            default:
                final BaseArrayMap map = (HashArrayMap) data;
                final int d = map.size;
                // Builds a fresh array of the map's values in index order.
                final Object[] array2 = new Object[d];
                int i = 0;
                while (i < d) {
                    array2[i] = map.valueAt(i);
                    ++i;
                }
                return array2;
        }
    }

    public CollectionView(Object data, byte kind) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final boolean add(final Object o) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                // The map view rejects adds as well, but throws without a message.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean addAll(final Collection collection) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final void clear() {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            // Clearing the view clears the backing map itself.
            default:
                ((HashArrayMap) data).clear();
                break;
        }
    }

    @Override
    public final boolean contains(final Object o) {
        switch (kind) {
            case 0:
                final Object[] array = (Object[]) data;
                // Null is matched by reference and other values by equals, scanning from index 0
                // and stopping at the first match.
                if (o == null) {
                    for (int i = 0; i < array.length; ++i) {
                        if (array[i] == null) {
                            return i >= 0;
                        }
                    }
                } else {
                    for (int i = 0; i < array.length; ++i) {
                        if (o.equals(array[i])) {
                            return i >= 0;
                        }
                    }
                }
                return false;
            default:
                // A value counts as present exactly when indexOfValue gives a non-negative index.
                return ((HashArrayMap) data).indexOfValue(o) >= 0;
        }
    }

    @Override
    public final boolean containsAll(final Collection collection) {
        switch (kind) {
            case 0:
                // An empty argument is trivially contained; otherwise the loop stops at the first
                // element this view lacks and returns false.
                if (collection.isEmpty()) {
                    return true;
                }
                final Iterator iterator = collection.iterator();
                do {
                    if (!iterator.hasNext()) {
                        return true;
                    }
                } while (this.contains(iterator.next()));
                return false;
            default:
                for (final Object next : collection) {
                    if (!this.contains(next)) {
                        return false;
                    }
                }
                return true;
        }
    }

    @Override
    public final boolean isEmpty() {
        switch (kind) {
            case 0:
                return ((Object[]) data).length == 0;
            default:
                return ((HashArrayMap) data).isEmpty();
        }
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                final Object[] array = (Object[]) data;
                return new ArrayElementIterator(array, (byte) 0);
            default:
                return new MapIndexIterator((HashArrayMap) data, (byte) 1);
        }
    }

    @Override
    public final boolean remove(final Object o) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                final BaseArrayMap map = (HashArrayMap) data;
                // Only one entry, at the index indexOfValue returns, is removed, so other entries
                // with equal values stay in the map.
                final int index = map.indexOfValue(o);
                if (index >= 0) {
                    map.removeAt(index);
                    return true;
                }
                return false;
        }
    }

    @Override
    public final boolean removeAll(final Collection collection) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                final BaseArrayMap map = (HashArrayMap) data;
                int d = map.size;
                int i = 0;
                boolean b = false;
                while (i < d) {
                    // After each removeAt, i and d step back so the entry now at that index is
                    // checked next. For example, with values a, b, c and an argument holding a and
                    // b: a is removed at i 0, leaving b and c with d 2. i returns to 0 and b is
                    // removed, then c is kept, and the result is true.
                    if (collection.contains(map.valueAt(i))) {
                        map.removeAt(i);
                        --i;
                        --d;
                        b = true;
                    }
                    ++i;
                }
                return b;
        }
    }

    @Override
    public final boolean retainAll(final Collection collection) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                final BaseArrayMap map = (HashArrayMap) data;
                int d = map.size;
                int i = 0;
                boolean b = false;
                while (i < d) {
                    // Same walk as removeAll with the test inverted: entries whose value is
                    // missing from the argument are removed.
                    if (!collection.contains(map.valueAt(i))) {
                        map.removeAt(i);
                        --i;
                        --d;
                        b = true;
                    }
                    ++i;
                }
                return b;
        }
    }

    @Override
    public final int size() {
        switch (kind) {
            case 0:
                return ((Object[]) data).length;
            default:
                return ((HashArrayMap) data).size;
        }
    }

    @Override
    public final Object[] toArray(Object[] array) {
        switch (kind) {
            case 0:
                return CollectionToArray.toArray(this, array);
            default:
                final BaseArrayMap map = (HashArrayMap) data;
                final int d = map.size;
                // A too-small array is replaced by a new one of the same component type and
                // exactly d long; otherwise the caller's array is filled in place.
                if (array.length < d) {
                    array = (Object[]) Array.newInstance(array.getClass().getComponentType(), d);
                }
                int i = 0;
                while (i < d) {
                    array[i] = map.valueAt(i);
                    ++i;
                }
                // When there is room to spare, a null right after the last value marks the end, as
                // the Collection contract asks. With 5 slots and 3 values, index 3 becomes null.
                if (array.length > d) {
                    array[d] = null;
                }
                return array;
        }
    }
}
