/*
 * Abstract base for a table read from a ByteBuffer; constructing any subclass first makes sure the
 * shared BufferTypeRegistry instance exists.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class ByteBufferTable {
    public ByteBuffer buffer;
    public int position;
    public int tableOffset;
    public int vtableLength;

    public ByteBufferTable() {
        if (BufferTypeRegistry.instance == null) {
            BufferTypeRegistry.instance = new BufferTypeRegistry((byte) 23);
        }
    }

    public final int readShortField(int offset) {
        // An offset at or past vtableLength returns 0 without reading the buffer. An offset below
        // it reads two bytes at position plus offset.
        if (offset < this.vtableLength) {
            return this.buffer.getShort(this.position + offset);
        }
        return 0;
    }
}
