package unnamed;

/**
 * A continuation running in context that finally hands its result to delegate; tryResume
 * decides how that happens.
 */
public abstract class ContinuationBase implements AnyObject {
    public final DispatchContext context;
    public final CallbackRef delegate;

    public ContinuationBase(DispatchContext context, CallbackRef delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public final DispatchContext getContext() {
        return context;
    }

    public abstract void tryResume(Object result);
}
