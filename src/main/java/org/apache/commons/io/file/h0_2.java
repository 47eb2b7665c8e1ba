/*
 * Adapts Files.getPosixFilePermissions to the IOBiFunction shape. apply casts to a Path and a
 * LinkOption array and returns the permission set. On a file system without POSIX attributes, the
 * call throws UnsupportedOperationException.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.apache.commons.io.function.IOBiFunction;
import org.apache.commons.io.function.IOFunction;

public final class h0_2 implements IOBiFunction {

    @Override
    public IOBiFunction andThen(IOFunction after) {
        return IOBiFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path, final Object options) throws IOException {
        return Files.getPosixFilePermissions((Path) path, (LinkOption[]) options);
    }

    @Override
    public BiFunction asBiFunction() {
        return IOBiFunction.super.asBiFunction();
    }

}
