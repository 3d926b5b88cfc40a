package unnamed;

/**
 * A suspending function of one argument, continued through continuation.
 */
public interface SuspendingCall {
    Object call(Object argument, AnyObject continuation);
}
