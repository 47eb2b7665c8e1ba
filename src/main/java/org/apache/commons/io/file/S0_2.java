/*
 * Static factory that builds and returns, without throwing, a NoSuchFileException naming the given
 * file.
 */
package org.apache.commons.io.file;

import java.nio.file.NoSuchFileException;

public abstract class S0_2 {

    public static NoSuchFileException a(final String file) {
        final NoSuchFileException e = new NoSuchFileException(file);
        return e;
    }
}
