/*
 * Node of a concurrent linked list whose int field packs two counters. The upper bits count
 * pointers, each worth 65536, and the low 16 bits count cleaned slots. The segment counts as
 * removed once the field equals getSlotsPerSegment, meaning no pointers remain and every slot is
 * cleaned, and it has a next node.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public abstract class Segment extends ConcurrentNode implements RemovableNode {
    public static final AtomicIntegerFieldUpdater pointerUpdater = AtomicIntegerFieldUpdater.newUpdater(Segment.class,
            "cleanedAndPointers$volatile");
    public static final long pointerOffset;
    public final long id;
    private volatile int cleanedAndPointers$volatile;
    
    static {
        try {
            pointerOffset = UnsafeAccess.unsafe.objectFieldOffset(Segment.class.getDeclaredField("cleanedAndPointers$volatile"));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    public Segment(final long id, final Segment previous, final int pointers) {
        super(previous);
        this.id = id;
        // Starts with the given pointer count shifted into the upper bits and zero cleaned slots.
        this.cleanedAndPointers$volatile = pointers << 16;
    }
    
    public final boolean decPointers() {
        // Drops one pointer and reports whether that left the segment removed.
        return Segment.pointerUpdater.addAndGet(this, -65536) == this.getSlotsPerSegment() && this.getNext() != null;
    }
    
    public abstract int getSlotsPerSegment();

    public abstract void onCancellation(final int index, final DispatchContext context);
    
    @Override
    public final boolean isRemoved() {
        return UnsafeAccess.unsafe.getIntVolatile(this, Segment.pointerOffset) == this.getSlotsPerSegment() && this.getNext() != null;
    }
    
    /**
     * When the last slot is cleaned with no pointers left, the segment unlinks itself.
     */
    public final void onSlotCleaned() {
        if (Segment.pointerUpdater.incrementAndGet(this) == this.getSlotsPerSegment()) {
            this.remove();
        }
    }
    
    public final boolean tryIncPointers() {
        int cleanedAndPointers;
        do {
            cleanedAndPointers = UnsafeAccess.unsafe.getIntVolatile(this, Segment.pointerOffset);
            // Any value other than the removed count goes straight to the CAS, and so does a
            // removed-count tail. A removed non-tail segment refuses the new pointer.
            if (cleanedAndPointers != this.getSlotsPerSegment()) {
                continue;
            }
            if (this.getNext() != null) {
                return false;
            }
        } while (!UnsafeAccess.unsafe.compareAndSwapInt(this, Segment.pointerOffset, cleanedAndPointers, cleanedAndPointers + 65536));
        return true;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
