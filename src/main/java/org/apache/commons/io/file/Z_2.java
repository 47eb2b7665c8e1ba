/*
 * Adapts Files.walk to the IOTriFunction shape. The second argument must be a boxed Integer depth:
 * 0 yields only the start path, and 1 adds its direct children.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOTriFunction;

public final class Z_2 implements IOTriFunction {

    @Override
    public IOTriFunction andThen(IOFunction after) {
        return IOTriFunction.super.andThen(after);
    }

    /**
     * The resource warning is suppressed because the returned Stream stays open here. The caller
     * must close it.
     */
    @Override
    @SuppressWarnings("resource")
    public final Object apply(final Object path, final Object maxDepth, final Object options) throws IOException {
        return Files.walk((Path) path, ((Integer) maxDepth).intValue(), (FileVisitOption[]) options);
    }

}
