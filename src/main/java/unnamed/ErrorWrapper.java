package unnamed;

/** A failure kept as a value in place of a result; ObjectUtils.failureOf reads it back. */
public final class ErrorWrapper {
    public final Throwable exception;

    public ErrorWrapper(Throwable exception) {
        this.exception = exception;
    }
}
