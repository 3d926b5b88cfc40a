package unnamed;

/**
 * Supplies the value a UserUnlockAwareStore records on each sync.
 */
public interface StoreCallback {
    String currentValue();
}
