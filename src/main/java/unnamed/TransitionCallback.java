package unnamed;

/**
 * Told when a transition starts and ends.
 */
public interface TransitionCallback {
    void onTransitionStart(TransitionBase transition);

    void onTransitionEnd(TransitionBase transition);
}
