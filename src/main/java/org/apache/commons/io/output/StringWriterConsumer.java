/*
 * Writes the whole held String to each Writer passed to accept.
 */
package org.apache.commons.io.output;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.function.IOConsumer;

public final class StringWriterConsumer implements IOConsumer<Writer> {

    public final String string;

    public StringWriterConsumer(final String source) {
        this.string = source;
    }

    /**
     * Unlike Writer.append, Writer.write(String) throws NullPointerException when the string is
     * null.
     */
    @Override
    public final void accept(final Writer t) throws IOException {
        t.write(string);
    }
}
