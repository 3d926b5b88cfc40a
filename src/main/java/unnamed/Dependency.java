package unnamed;

/**
 * A component's dependency: the capability it needs, its kind (2 means a set of every provider)
 * and whether it is injected lazily, in which case it adds no edge for the cycle check.
 */
public final class Dependency {
    public final Capability capability;
    public final int kind;
    public final boolean lazy;

    public Dependency(Capability capability, int kind, boolean lazy) {
        this.capability = capability;
        this.kind = kind;
        this.lazy = lazy;
    }
}
