package unnamed;

/** Index key of the cycle check: a capability and whether it is provided as a set member. */
public final class ProviderKey {
    public final Capability capability;
    public final boolean set;

    public ProviderKey(Capability capability, boolean set) {
        this.capability = capability;
        this.set = set;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProviderKey)) return false;
        ProviderKey other = (ProviderKey) o;
        return other.capability.equals(capability) && other.set == set;
    }

    @Override
    public int hashCode() {
        return (capability.hashCode() ^ 1000003) * 1000003 ^ Boolean.hashCode(set);
    }
}
