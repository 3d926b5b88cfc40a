package unnamed;

/**
 * A node of a list shared between threads, linked both ways; remove unlinks it from its
 * neighbours.
 */
public abstract class ConcurrentNode {
    public volatile ConcurrentNode previous;
    public volatile ConcurrentNode next;

    public ConcurrentNode(ConcurrentNode previous) {
        this.previous = previous;
    }

    public final ConcurrentNode getNext() {
        return next;
    }

    public final synchronized void remove() {
        ConcurrentNode before = previous;
        ConcurrentNode after = next;
        if (before != null) {
            before.next = after;
        }
        if (after != null) {
            after.previous = before;
        }
    }
}
