package unnamed;

/**
 * The loader's value, loaded on the first get and kept.
 */
public final class LazyValue {
    public final ValueLoader loader;
    public Object value;

    public LazyValue(ValueLoader loader) {
        this.loader = loader;
    }

    public final synchronized Object get() {
        if (value == null) {
            value = loader.load();
        }
        return value;
    }
}
