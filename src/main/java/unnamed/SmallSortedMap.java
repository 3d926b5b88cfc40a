/*
 * Stores Comparable keys in two tiers: a sorted list holding the smallest keys, at most 16 of
 * them, and a sorted overflow map holding the rest. Lookups binary-search the list first and fall
 * back on the overflow map. Inserting into a full list pushes its largest entry into the overflow
 * map. Removing from the list pulls the smallest overflow entry back in, so the list stays full
 * while the overflow map has entries. Every mutator first calls checkMutable, which throws once
 * immutable is set.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A map that keeps up to 16 entries in a sorted list and the rest in a sorted overflow map.
 */
public final class SmallSortedMap extends AbstractMap {
    /**
     * Descending view of the overflow TreeMap, replaced whenever overflowMap is replaced.
     */
    public Map descendingOverflowMap;
    public boolean immutable;
    /**
     * Sorted MapEntry objects; every key here is smaller than every overflow key.
     */
    public List entryList;
    /**
     * Built on first call to entrySet and reused after that.
     */
    public volatile EntrySet entrySetView;
    public Map overflowMap;

    /**
     * Starts with shared empty collections; the first put replaces them with a growable ArrayList
     * and a TreeMap, because the empty list fails the ArrayList check and the empty map fails the
     * TreeMap check.
     */
    public static SmallSortedMap emptyMap() {
        SmallSortedMap small = new SmallSortedMap();
        small.entryList = Collections.emptyList();
        small.descendingOverflowMap = small.overflowMap =
                Collections.emptyMap();
        return small;
    }

    /**
     * Returns the list index of the key, or -(insertion point + 1) when it is absent; for example,
     * searching keys [2, 5, 9] for 7 ends with head 2 and returns -3.
     */
    public final int indexOfKey(Comparable comparable) {
        int head = 0;
        int tail = entryList.size() - 1;
        if (tail >= 0) {
            // Compares with the last key first, so ascending inserts skip the binary search; for
            // example, searching [2, 5, 9] for 10 returns -(2 + 2) = -4, which is insertion point
            // 3.
            int cmp = comparable.compareTo(((MapEntry) entryList.get(tail)).key);
            if (cmp > 0) {
                return -(tail + 2);
            } else if (cmp == 0) {
                return tail;
            }
        }
        // Invariant: the key we're looking for is in a range [head..tail], inclusive.
        // Note that -1 is returned if comparable is not present but is smaller than, for example,
        // all comparable in the list.
        while (head <= tail) {
            int candidate = (head + tail) / 2;
            int cmp = comparable.compareTo(((MapEntry) entryList.get(candidate)).key);
            if (cmp < 0) {
                tail = candidate - 1;
            } else if (cmp > 0) {
                head = candidate + 1;
            } else {
                return candidate;
            }
        }
        // If not found, we return the effective insertion point -(insertion point + 1), where insertion
        // point is index of a first element greater than the given element. Since head is the insertion
        // point already, we return -(head + 1).
        return -(head + 1);
    }

    public final void checkMutable() {
        if (immutable) {
            throw new UnsupportedOperationException();
        }
    }

    public final Map.Entry getEntryAt(int index) {
        return (Map.Entry) entryList.get(index);
    }

    // -----------------------------------------------------------------
    // AbstractMap implementation
    @Override
    public final void clear() {
        checkMutable();
        if (!entryList.isEmpty()) {
            entryList.clear();
        }
        if (!overflowMap.isEmpty()) {
            overflowMap.clear();
        }
    }

    @Override
    public final boolean containsKey(Object o) {
        // A key that is not Comparable fails this cast with ClassCastException.
        Comparable comparable = (Comparable) o;
        return indexOfKey(comparable) >= 0 || overflowMap.containsKey(comparable);
    }

    public final Set overflowEntrySet() {
        if (overflowMap.isEmpty()) {
            return Collections.emptySet();
        }
        return overflowMap.entrySet();
    }

    /**
     * Swaps an empty overflow map that is not a TreeMap for a TreeMap; a non-empty overflow map is
     * returned unchanged and cast to SortedMap.
     */
    public final SortedMap ensureSortedOverflow() {
        checkMutable();
        if (overflowMap.isEmpty() && !(overflowMap instanceof TreeMap)) {
            TreeMap treeMap = new TreeMap();
            overflowMap = treeMap;
            descendingOverflowMap = treeMap.descendingMap();
        }
        return (SortedMap) overflowMap;
    }

    @Override
    public final Set entrySet() {
        if (entrySetView == null) {
            entrySetView = new EntrySet(this, (byte) 1);
        }
        return entrySetView;
    }

    /**
     * Compares the lists pairwise when their sizes match and then the overflow maps; when the
     * lists differ in length, it falls back on comparing the entry sets.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof SmallSortedMap)) {
            return super.equals(o);
        }
        SmallSortedMap other = (SmallSortedMap) o;
        int size = size();
        if (size == other.size()) {
            int entryListSize = entryList.size();
            if (entryListSize == other.entryList.size()) {
                for (int i = 0; i < entryListSize; i++) {
                    if (!getEntryAt(i).equals(other.getEntryAt(i))) {
                        return false;
                    }
                }
                if (entryListSize != size) {
                    return overflowMap.equals(other.overflowMap);
                }
                return true;
            }
            return entrySet().equals(other.entrySet());
        }
        return false;
    }

    /**
     * Replaces the value of an existing key and returns the old value; a new key returns null.
     */
    public final Object putEntry(Comparable key, Object value) {
        checkMutable();
        int index = indexOfKey(key);
        if (index >= 0) {
            return ((MapEntry) entryList.get(index)).setValue(value);
        }
        checkMutable();
        if (entryList.isEmpty() && !(entryList instanceof ArrayList)) {
            entryList = new ArrayList(16);
        }
        // Decodes indexOfKey's negative result; for example, -4 gives insertion point 3.
        int insertionPoint = -(index + 1);
        // Keys beyond the list's capacity go straight to the overflow map
        if (insertionPoint >= 16) {
            return ensureSortedOverflow().put(key, value);
        }
        // A full list moves its last entry to the overflow map
        if (entryList.size() == 16) {
            MapEntry lastEntry = (MapEntry) entryList.remove(15);
            ensureSortedOverflow().put(lastEntry.key, lastEntry.value);
        }
        entryList.add(insertionPoint, new MapEntry(this, key, value));
        return null;
    }

    @Override
    public final Object get(Object o) {
        Comparable comparable = (Comparable) o;
        int index = indexOfKey(comparable);
        if (index >= 0) {
            return ((MapEntry) entryList.get(index)).value;
        }
        return overflowMap.get(comparable);
    }

    /**
     * Appending the refill entry at the end keeps the list sorted, because each overflow key
     * exceeds each list key.
     */
    public final Object removeEntryAt(int index) {
        checkMutable();
        Object removed = ((MapEntry) entryList.remove(index)).value;
        // Refill the list with the smallest overflow entry
        if (!overflowMap.isEmpty()) {
            Iterator iterator = ensureSortedOverflow().entrySet().iterator();
            Map.Entry entry = (Map.Entry) iterator.next();
            entryList.add(new MapEntry(this, (Comparable) entry.getKey(), entry.getValue()));
            iterator.remove();
        }
        return removed;
    }

    @Override
    public final int hashCode() {
        // Sums the list entries' hashes and adds the overflow map's hash, which for a Map is
        // itself the sum of its entries' hashes.
        int hashCode = 0;
        int listSize = entryList.size();
        for (int i = 0; i < listSize; i++) {
            hashCode += ((MapEntry) entryList.get(i)).hashCode();
        }
        if (overflowMap.size() > 0) {
            return hashCode + overflowMap.hashCode();
        }
        return hashCode;
    }

    @Override
    public final Object put(Object k, Object v) {
        return putEntry((Comparable) k, v);
    }

    @Override
    public final Object remove(Object o) {
        checkMutable();
        Comparable comparable = (Comparable) o;
        int i = indexOfKey(comparable);
        if (i >= 0) {
            return removeEntryAt(i);
        }
        // Keys missing from the list can only be in the overflow map.
        if (overflowMap.isEmpty()) {
            return null;
        }
        return overflowMap.remove(comparable);
    }

    @Override
    public final int size() {
        int overflowSize = 0;
        int listSize = entryList.size();
        if (!overflowMap.isEmpty()) {
            overflowSize = overflowMap.size();
        }
        return listSize + overflowSize;
    }
}
