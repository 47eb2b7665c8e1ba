/*
 * Holds a char array and writes all of it to each Writer passed to accept.
 */
package org.apache.commons.io.output;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.function.IOConsumer;

public final class CharArrayWriterConsumer implements IOConsumer<Writer> {

    public final char[] chars;

    /**
     * Keeps the array reference as given; the constructor makes no copy.
     */
    public CharArrayWriterConsumer(final char[] source) {
        chars = source;
    }

    @Override
    public final void accept(final Writer t) throws IOException {
        t.write(chars);
    }
}
