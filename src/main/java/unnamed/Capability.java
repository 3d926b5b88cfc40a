package unnamed;

/**
 * A type a Component provides or depends on. Two capabilities are equal when they name the same
 * class, so they can key the provider index of AppHelpers.checkDependencyCycles.
 */
public final class Capability {
    public final Class type;

    public Capability(Class type) {
        this.type = type;
    }

    public static Capability of(Class type) {
        return new Capability(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Capability && type.equals(((Capability) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
