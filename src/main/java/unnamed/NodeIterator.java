/*
 * Walks the nodes of a NodeList from its head along next links. As a RemovalAware, it is told when
 * a node is removed and can step back to the previous node.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator extends RemovalAware implements Iterator {
    public ListNode current;
    public final NodeList owner;
    /**
     * Stays true until the head is returned, so next yields owner.head instead of following a
     * link.
     */
    public boolean first;
    
    public NodeIterator(final NodeList owner) {
        this.owner = owner;
        this.first = true;
    }
    
    @Override
	public final void onNodeRemoved(final ListNode node) {
        if (node == current) {
            final ListNode previous = current.previous;
            current = previous;
            // If the removed node was the head, first is set again so iteration resumes at the new
            // head.
            first = (previous == null);
        }
    }
    
    @Override
	public final boolean hasNext() {
        if (first) {
            if (owner.head == null) {
                return false;
            }
        }
        else {
            final ListNode node = this.current;
            if (node == null || node.next == null) {
                return false;
            }
        }
        return true;
    }
    
    @Override
	public final Object next() {
        if (first) {
            first = false;
            return this.current = this.owner.head;
        }
        final ListNode node = this.current;
        ListNode next;
        // Past the end, next returns null instead of throwing NoSuchElementException.
        if (node != null) {
            next = node.next;
        }
        else {
            next = null;
        }
        this.current = next;
        return next;
    }
}
