/*
 * Adapts Files.readAttributes by attribute-name string to the three-argument IOTriFunction shape.
 * apply casts its Objects to a Path, a String and a LinkOption array, returns the attribute map
 * and lets IOException through.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOTriFunction;

public final class Q_2 implements IOTriFunction {

    @Override
    public IOTriFunction andThen(IOFunction after) {
        return IOTriFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path, final Object attributes, final Object options) throws IOException {
        return Files.readAttributes((Path) path, (String) attributes, (LinkOption[]) options);
    }

}
