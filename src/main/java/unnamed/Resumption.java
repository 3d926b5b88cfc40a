package unnamed;

/**
 * Hands a result on to a continuation.
 */
public final class Resumption {
    public static void dispatch(AnyObject continuation, Object result) {
        continuation.resumeWith(result);
    }

    /**
     * The result as a continuation receives it: a Throwable stands for a failure and is passed
     * as it is, like any value.
     */
    public static Object wrapResult(Object result) {
        return result;
    }
}
