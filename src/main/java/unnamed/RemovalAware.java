package unnamed;

/**
 * Told when a node of the list it walks is removed.
 */
public abstract class RemovalAware {
    public abstract void onNodeRemoved(ListNode node);
}
