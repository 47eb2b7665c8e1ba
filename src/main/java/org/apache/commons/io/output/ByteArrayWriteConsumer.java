/*
 * Writes each accepted byte array whole to the held UncheckedFilterOutputStream through its
 * write(byte[]) method.
 */
package org.apache.commons.io.output;

import java.io.IOException;

import org.apache.commons.io.function.IOConsumer;

public final class ByteArrayWriteConsumer implements IOConsumer<byte[]> {

    /**
     * Set once in the constructor; every accept call writes to this same stream.
     */
    public final UncheckedFilterOutputStream stream;

    public ByteArrayWriteConsumer(final UncheckedFilterOutputStream stream) {
        this.stream = stream;
    }

    @Override
    public final void accept(final byte[] t) throws IOException {
        stream.write(t);
    }
}
