/*
 * Writes each accepted String to the held UncheckedFilterWriter.
 */
package org.apache.commons.io.output;

import java.io.IOException;

import org.apache.commons.io.function.IOConsumer;

public final class WriterStringConsumer implements IOConsumer<String> {

    /**
     * Set once in the constructor; every accept call writes to this writer.
     */
    public final UncheckedFilterWriter writer;

    public WriterStringConsumer(final UncheckedFilterWriter writer) {
        this.writer = writer;
    }

    @Override
    public final void accept(final String t) throws IOException {
        writer.write(t);
    }
}
