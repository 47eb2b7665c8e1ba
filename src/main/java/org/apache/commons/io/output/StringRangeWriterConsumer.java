/*
 * Holds a String with two int bounds and writes that part of it to each Writer passed to accept.
 */
package org.apache.commons.io.output;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.function.IOConsumer;

public final class StringRangeWriterConsumer implements IOConsumer<Writer> {

    public final String string;
    public final int start;
    public final int end;

    public StringRangeWriterConsumer(final String source, final int start, final int end) {
        this.string = source;
        this.start = start;
        this.end = end;
    }

    /**
     * Writer.write(String, int, int) reads its third argument as a count, so end is passed as a
     * number of characters: start 2 and end 5 writes indexes 2 to 6.
     */
    @Override
    public final void accept(final Writer t) throws IOException {
        t.write(string, start, end);
    }
}
