/*
 * Forwards an array and two Integer bounds to write on the held UncheckedFilterOutputStream.
 */
package org.apache.commons.io.output;

import java.io.IOException;

import org.apache.commons.io.function.IOTriConsumer;

public final class ByteArrayRangeWriteConsumer implements IOTriConsumer<byte[], Integer, Integer> {

    public final UncheckedFilterOutputStream stream;

    public ByteArrayRangeWriteConsumer(final UncheckedFilterOutputStream stream) {
        this.stream = stream;
    }

    /**
     * u and v are unboxed to become the second and third write arguments, so a null in either
     * throws NullPointerException.
     */
    @Override
    public final void accept(final byte[] t, final Integer u, final Integer v) throws IOException {
        stream.write(t, u, v);
    }
}
