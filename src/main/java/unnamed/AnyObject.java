package unnamed;

/**
 * A continuation: what runs next once a suspended step has its result.
 */
public interface AnyObject {
    DispatchContext getContext();

    void resumeWith(Object result);
}
