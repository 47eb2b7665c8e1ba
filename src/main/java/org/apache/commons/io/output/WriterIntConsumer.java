/*
 * Writes each accepted Integer to the held UncheckedFilterWriter through its int write method.
 */
package org.apache.commons.io.output;

import java.io.IOException;

import org.apache.commons.io.function.IOConsumer;

public final class WriterIntConsumer implements IOConsumer<Integer> {

    public final UncheckedFilterWriter writer;

    public WriterIntConsumer(final UncheckedFilterWriter writer) {
        this.writer = writer;
    }

    /**
     * Unboxing the Integer for the call throws NullPointerException on null, before the writer is
     * reached.
     */
    @Override
    public final void accept(final Integer t) throws IOException {
        writer.write(t);
    }
}
