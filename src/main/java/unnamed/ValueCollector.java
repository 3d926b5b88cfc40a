package unnamed;

/**
 * Receives the values a flow emits.
 */
public interface ValueCollector {
}
