/*
 * Writes each accepted Integer to the held UncheckedFilterOutputStream through its int write
 * method.
 */
package org.apache.commons.io.output;

import java.io.IOException;

import org.apache.commons.io.function.IOConsumer;

public final class IntWriteConsumer implements IOConsumer<Integer> {

    public final UncheckedFilterOutputStream stream;

    public IntWriteConsumer(final UncheckedFilterOutputStream stream) {
        this.stream = stream;
    }

    /**
     * The Integer is unboxed for the call, so a null argument throws NullPointerException before
     * anything is written.
     */
    @Override
    public final void accept(final Integer t) throws IOException {
        stream.write(t);
    }
}
