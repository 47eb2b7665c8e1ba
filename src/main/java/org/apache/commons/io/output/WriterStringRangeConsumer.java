/*
 * Forwards a String and two Integer bounds to write on the held UncheckedFilterWriter.
 */
package org.apache.commons.io.output;

import java.io.IOException;

import org.apache.commons.io.function.IOTriConsumer;

public final class WriterStringRangeConsumer implements IOTriConsumer<String, Integer, Integer> {

    public final UncheckedFilterWriter writer;

    public WriterStringRangeConsumer(final UncheckedFilterWriter writer) {
        this.writer = writer;
    }

    /**
     * u and v are unboxed to become the second and third write arguments, so a null in either
     * throws NullPointerException.
     */
    @Override
    public final void accept(final String t, final Integer u, final Integer v) throws IOException {
        writer.write(t, u, v);
    }
}
