/*
 * Writes each accepted char array whole to the held UncheckedFilterWriter.
 */
package org.apache.commons.io.output;

import java.io.IOException;

import org.apache.commons.io.function.IOConsumer;

public final class WriterCharArrayConsumer implements IOConsumer<char[]> {

    /**
     * Set once in the constructor; every accept call writes to this same writer.
     */
    public final UncheckedFilterWriter writer;

    public WriterCharArrayConsumer(final UncheckedFilterWriter writer) {
        this.writer = writer;
    }

    @Override
    public final void accept(final char[] t) throws IOException {
        writer.write(t);
    }
}
