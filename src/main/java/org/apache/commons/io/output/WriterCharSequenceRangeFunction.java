/*
 * Appends part of a CharSequence, chosen by two Integer bounds, to the held UncheckedFilterWriter
 * and returns the result of that append.
 */
package org.apache.commons.io.output;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.function.IOTriFunction;

public final class WriterCharSequenceRangeFunction implements IOTriFunction<CharSequence, Integer, Integer, Writer> {

    public final UncheckedFilterWriter writer;

    public WriterCharSequenceRangeFunction(final UncheckedFilterWriter writer) {
        this.writer = writer;
    }

    /**
     * u and v are unboxed for the call, so a null in either throws NullPointerException before the
     * writer is reached.
     */
    @Override
    public final Writer apply(final CharSequence t, final Integer u, final Integer v) throws IOException {
        return writer.append(t, u, v);
    }

}
