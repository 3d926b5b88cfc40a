package unnamed;

/**
 * An item kept in a context.
 */
public interface ContextItem {
}
