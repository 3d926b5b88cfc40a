package unnamed;

import com.google.firebase.inject.Provider;

/**
 * A provider whose real provider arrives later: TaskRunnable kind 2 swaps it in once, taking the
 * handler waiting for it.
 */
public final class DeferredProvider {
    /** The delegate until the real provider arrives; it provides nothing. */
    public static final Provider NOT_PROVIDED = () -> null;

    public volatile Provider delegate = NOT_PROVIDED;
    public DebugLog pendingHandler;
}
