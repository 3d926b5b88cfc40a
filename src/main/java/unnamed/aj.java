package unnamed;

/**
 * A component's dependency: the capability it needs (a), its kind (b: 2 means a set of every
 * provider) and whether it is injected lazily (c), in which case it adds no edge for the cycle
 * check.
 */
public final class aj {
    public final Capability a;
    public final int b;
    public final boolean c;

    public aj(Capability a, int b, boolean c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
