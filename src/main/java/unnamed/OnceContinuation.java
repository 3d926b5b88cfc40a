/*
 * Resumes a continuation at most once, using a compare-and-swap on an int decision state reached
 * through a field offset. The resume path either records the result for direct pickup or
 * dispatches it through the intercepted delegate.
 */
package unnamed;

public final class OnceContinuation extends ContinuationBase {
    /**
     * The field offset of _decision$volatile, resolved once when the class loads and used for
     * every atomic read and swap.
     */
    public static final long stateOffset;
    private volatile int _decision$volatile;

    @Override
    public final void resumeWith(Object result) {
        tryResume(result);
    }

    @Override
    public final void tryResume(Object result) {
        do {
            int decision = UnsafeAccess.unsafe.getIntVolatile(this, stateOffset);
            if (decision == 0) {
                // Not decided yet: mark as resumed (2) so the result is taken up directly.
                boolean success = UnsafeAccess.unsafe.compareAndSwapInt(this, stateOffset, 0, 2);
                if (success) return;
                continue;
            }
            // State 1 means the other side has already decided, so the wrapped result is
            // dispatched through the intercepted delegate.
            if (decision == 1) {
                Resumption.dispatch(Intercepts.intercept(delegate), Resumption.wrapResult(result));
                return;
            }
            // Any other state, such as 2, means the continuation was already resumed, so the
            // second result is not delivered.
            DebugLog.error("Already resumed");
            return;
        } while (true);
    }

    static {
        try {
            stateOffset = UnsafeAccess.unsafe.objectFieldOffset(OnceContinuation.class.getDeclaredField("_decision$volatile"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public OnceContinuation(DispatchContext context, CallbackRef callbackRef) {
        super(context, callbackRef);
    }

    /**
     * Because of generic erasure, this throws any Throwable, checked or not, without wrapping it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
