package unnamed;

/**
 * Ties a session's state to the handle it loaded and the ConfigStore built on that handle.
 */
public final class SessionHolder {
    public SessionState state;
    public SessionHandle handle;
    public ConfigStore config;
}
