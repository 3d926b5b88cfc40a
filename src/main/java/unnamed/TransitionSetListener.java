package unnamed;

/**
 * Without next, watches the children of transitionSet: the first child start starts the set and
 * the end of the last running child ends it. With next, starts next when the watched child ends.
 */
public final class TransitionSetListener implements TransitionCallback {
    public TransitionSet transitionSet;
    public final TransitionBase next;
    public boolean started;

    public TransitionSetListener() {
        this.next = null;
    }

    public TransitionSetListener(TransitionBase next) {
        this.next = next;
    }

    @Override
    public final void onTransitionStart(TransitionBase transition) {
        if (next == null && !started) {
            started = true;
            transitionSet.notifyStarted();
        }
    }

    @Override
    public final void onTransitionEnd(TransitionBase transition) {
        if (next != null) {
            next.start();
        } else if (--transitionSet.transitionCount == 0) {
            started = false;
            transitionSet.notifyEnded();
        }
    }
}
