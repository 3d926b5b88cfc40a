package unnamed;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The entries of a SmallSortedMap; kind 1 lists them in ascending key order, the sorted list
 * first, then the overflow map. Iteration is read-only.
 */
public final class EntrySet extends AbstractSet {
    public final SmallSortedMap map;
    public final byte kind;

    public EntrySet(SmallSortedMap map, byte kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public final Iterator iterator() {
        ArrayList entries = new ArrayList(map.entryList);
        entries.addAll(map.overflowEntrySet());
        return Collections.unmodifiableList(entries).iterator();
    }

    @Override
    public final int size() {
        return map.size();
    }
}
