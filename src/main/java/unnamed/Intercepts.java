package unnamed;

/**
 * The continuation to resume in place of continuation; a context with no dispatcher of its own
 * resumes it directly.
 */
public final class Intercepts {
    public static AnyObject intercept(AnyObject continuation) {
        return continuation;
    }
}
