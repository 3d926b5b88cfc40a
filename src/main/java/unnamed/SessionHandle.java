package unnamed;

/**
 * What a session's loading step produced; a SessionHolder keeps it and its ConfigStore is built
 * on it.
 */
public interface SessionHandle {
}
