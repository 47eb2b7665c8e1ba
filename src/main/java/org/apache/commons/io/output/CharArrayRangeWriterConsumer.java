/*
 * Holds a range of a char array and writes that range to each Writer passed to accept.
 */
package org.apache.commons.io.output;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.function.IOConsumer;

public final class CharArrayRangeWriterConsumer implements IOConsumer<Writer> {

    public final char[] chars;
    public final int offset;
    public final int length;

    public CharArrayRangeWriterConsumer(final char[] source, final int offset, final int length) {
        chars = source;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Writer.write(char[], int, int) takes a start and a count, so offset 1 and length 2 writes
     * the chars at indexes 1 and 2.
     */
    @Override
    public final void accept(final Writer t) throws IOException {
        t.write(chars, offset, length);
    }
}
