package unnamed;

/**
 * Supplies a value on demand.
 */
public interface ValueSupplier {

    /**
     * Single abstract method, so a lambda can implement it. The result is untyped.
     */
    Object getValue();
}
