package unnamed;

/**
 * What one relay or vault POST gave back: the HTTP status (-1 when no status came back) and the
 * response body, null when there was none or it could not be read.
 */
public final class RelayResult {
    public final int code;
    public final String body;

    public RelayResult(int code, String body) {
        this.code = code;
        this.body = body;
    }

    /** Any 2xx status. */
    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }
}
