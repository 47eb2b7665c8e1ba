/*
 * Writes the held int as a single character to each Writer passed to accept.
 */
package org.apache.commons.io.output;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.function.IOConsumer;

public final class IntFilterWriterConsumer implements IOConsumer<Writer> {

    public final int value;

    public IntFilterWriterConsumer(final int value) {
        this.value = value;
    }

    /**
     * Writer.write(int) keeps only the low 16 bits, so 0x10041 writes the same character as 0x41.
     */
    @Override
    public final void accept(final Writer t) throws IOException {
        t.write(value);
    }
}
