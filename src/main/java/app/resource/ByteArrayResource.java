package app.resource;

import app.core.Resource;
import app.util.Preconditions2;

/**
 * Resource implementation for raw byte array data.
 */
public class ByteArrayResource implements Resource {

    private final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = Preconditions2.requireNonNull(bytes);
    }

    @Override
    public byte[] get() {
        // Returns the held array itself, not a copy, so writes by callers show in later get()
        // calls.
        return bytes;
    }

    @Override
    public void recycle() {
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public int getSize() {
        // Size is the array length in bytes.
        return bytes.length;
    }
}
