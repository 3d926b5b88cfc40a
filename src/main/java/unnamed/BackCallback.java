package unnamed;

/**
 * What runs when the system back gesture or button is invoked.
 */
public interface BackCallback {
    void onBackInvoked();
}
