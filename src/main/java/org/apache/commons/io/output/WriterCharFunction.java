/*
 * Appends one Character to the held UncheckedFilterWriter and returns whatever that append
 * returns.
 */
package org.apache.commons.io.output;

import java.io.Writer;

import org.apache.commons.io.function.IOFunction;

public final class WriterCharFunction implements IOFunction<Character, Writer> {

    public final UncheckedFilterWriter writer;

    public WriterCharFunction(final UncheckedFilterWriter writer) {
        this.writer = writer;
    }

    /**
     * No IOException is declared here, which compiles only because this append declares no checked
     * IOException.
     */
    @Override
    public final Writer apply(final Character t) {
        return writer.append(t);
    }

}
