/*
 * Closes the held UncheckedFilterOutputStream when run, so a close can be passed wherever an
 * IORunnable is expected.
 */
package org.apache.commons.io.output;

import java.io.IOException;

import org.apache.commons.io.function.IORunnable;

public final class OutputStreamCloseRunnable implements IORunnable {

    /**
     * Set once in the constructor; each run acts on this same stream.
     */
    public final UncheckedFilterOutputStream stream;

    public OutputStreamCloseRunnable(final UncheckedFilterOutputStream stream) {
        this.stream = stream;
    }

    @Override
    public final void run() throws IOException {
        stream.close();
    }
}
