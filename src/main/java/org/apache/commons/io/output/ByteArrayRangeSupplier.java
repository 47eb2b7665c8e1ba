/*
 * On each get call, builds a fresh UnsynchronizedByteArrayInputStream that reads the held byte
 * range.
 */
package org.apache.commons.io.output;

import java.io.IOException;

import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.io.input.UnsynchronizedByteArrayInputStream;

public final class ByteArrayRangeSupplier implements IOSupplier<Object> {

    public final byte[] bytes;
    public final int offset;
    public final int length;

    /**
     * Keeps the array reference as given; the constructor makes no copy.
     */
    public ByteArrayRangeSupplier(final byte[] bytes, final int offset, final int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    /**
     * The range starts at offset and spans length bytes, so offset 4 and length 3 covers indexes 4
     * to 6.
     */
    @Override
    public final Object get() throws IOException {
        return UnsynchronizedByteArrayInputStream.builder().setByteArray(bytes).setOffset(offset).setLength(length).get();
    }

}
