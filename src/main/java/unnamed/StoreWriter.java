package unnamed;

/**
 * Records an entry in a store, once it can be written.
 */
public interface StoreWriter {
    void syncWhenUnlocked();
}
