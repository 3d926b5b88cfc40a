package unnamed;

/**
 * The continuation a ContinuationBase resumes once its own work is done.
 */
public interface CallbackRef extends AnyObject {
}
