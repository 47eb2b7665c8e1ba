/*
 * Adapts Files.createDirectories to the IOBiFunction shape. apply casts its Objects to a Path and
 * a FileAttribute array, creates any missing parent directories along with the target, and returns
 * the directory path. An already existing directory is not treated as an error.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.function.BiFunction;

import org.apache.commons.io.function.IOBiFunction;
import org.apache.commons.io.function.IOFunction;

public final class W_2 implements IOBiFunction {

    @Override
    public IOBiFunction andThen(IOFunction after) {
        return IOBiFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object dir, final Object attributes) throws IOException {
        return Files.createDirectories((Path) dir, (FileAttribute[]) attributes);
    }

    @Override
    public BiFunction asBiFunction() {
        return IOBiFunction.super.asBiFunction();
    }

}
