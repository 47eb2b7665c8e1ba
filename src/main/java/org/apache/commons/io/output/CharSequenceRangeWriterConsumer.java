/*
 * Holds a CharSequence with start and end indexes and appends that slice to each Writer passed to
 * accept.
 */
package org.apache.commons.io.output;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.function.IOConsumer;

public final class CharSequenceRangeWriterConsumer implements IOConsumer<Writer> {

    public final CharSequence chars;
    public final int start;
    public final int end;

    public CharSequenceRangeWriterConsumer(final CharSequence source, final int start, final int end) {
        chars = source;
        this.start = start;
        this.end = end;
    }

    /**
     * Writer.append treats end as exclusive, so start 2 and end 5 appends the three characters at
     * indexes 2 to 4.
     */
    @Override
    public final void accept(final Writer t) throws IOException {
        t.append(chars, start, end);
    }
}
