/*
 * Flushes the held UncheckedFilterWriter when run, so flushing can be passed wherever an
 * IORunnable is expected.
 */
package org.apache.commons.io.output;

import java.io.IOException;

import org.apache.commons.io.function.IORunnable;

public final class WriterFlushRunnable implements IORunnable {

    /**
     * Set once in the constructor; every run acts on this one writer.
     */
    public final UncheckedFilterWriter writer;

    public WriterFlushRunnable(final UncheckedFilterWriter writer) {
        this.writer = writer;
    }

    @Override
    public final void run() throws IOException {
        writer.flush();
    }

}
