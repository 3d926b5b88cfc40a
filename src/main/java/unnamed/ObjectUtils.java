package unnamed;

public final class ObjectUtils {

    /** The failure a result holds, or null when it is a plain value. */
    public static Throwable failureOf(Object result) {
        return result instanceof ErrorWrapper ? ((ErrorWrapper) result).exception : null;
    }
}
