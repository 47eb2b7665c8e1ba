/*
 * Appends the held CharSequence to each Writer passed to accept.
 */
package org.apache.commons.io.output;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.function.IOConsumer;

public final class CharSequenceWriterConsumer implements IOConsumer<Writer> {

    public final CharSequence chars;

    public CharSequenceWriterConsumer(final CharSequence source) {
        chars = source;
    }

    /**
     * By Writer's contract, append writes the four characters "null" when the sequence is null,
     * rather than throwing.
     */
    @Override
    public final void accept(final Writer t) throws IOException {
        t.append(chars);
    }
}
