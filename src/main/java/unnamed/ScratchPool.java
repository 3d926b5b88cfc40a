package unnamed;

/** A pool of scratch objects; kind picks which objects it hands out. */
public final class ScratchPool {
    public final byte kind;

    public ScratchPool(byte kind) {
        this.kind = kind;
    }
}
