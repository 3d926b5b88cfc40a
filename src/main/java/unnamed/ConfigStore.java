package unnamed;

/**
 * One configuration: the session handle it belongs to, its key, its options and the mode it was
 * built for (a locale source in SessionListener, a byte kind for AppHelpers.DEFAULT_CONFIG).
 * Unset parts are null.
 */
public final class ConfigStore {
    public final Object handle;
    public final Object key;
    public final Object options;
    public final Object mode;

    public ConfigStore(Object handle, Object key, Object options, Object mode) {
        this.handle = handle;
        this.key = key;
        this.options = options;
        this.mode = mode;
    }
}
