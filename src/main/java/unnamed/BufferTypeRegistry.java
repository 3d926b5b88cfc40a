package unnamed;

/**
 * The one process-wide string codec of the ByteBufferTable readers; kind 23 is the checked
 * (safe) decoder they install when none is set.
 */
public final class BufferTypeRegistry {
    public static BufferTypeRegistry instance;
    public final byte kind;

    public BufferTypeRegistry(byte kind) {
        this.kind = kind;
    }
}
