/*
 * Adapts Files.readAttributes by attribute class to the IOTriFunction shape. apply casts to a
 * Path, a Class such as BasicFileAttributes.class and a LinkOption array, then returns the
 * matching attributes object.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOTriFunction;

public final class f0_2 implements IOTriFunction {

    @Override
    public IOTriFunction andThen(IOFunction after) {
        return IOTriFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path, final Object type, final Object options) throws IOException {
        return Files.readAttributes((Path) path, (Class) type, (LinkOption[]) options);
    }

}
