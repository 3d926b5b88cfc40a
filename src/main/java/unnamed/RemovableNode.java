package unnamed;

/**
 * A node that can be logically removed from its list.
 */
public interface RemovableNode {
    boolean isRemoved();
}
