/*
 * Flushes each Writer passed to accept; it holds no state, so one instance can serve any number of
 * writers.
 */
package org.apache.commons.io.output;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.function.IOConsumer;

public final class WriterFlushConsumer implements IOConsumer<Writer> {

    public WriterFlushConsumer() {
    }

    @Override
    public final void accept(final Writer t) throws IOException {
        t.flush();
    }
}
