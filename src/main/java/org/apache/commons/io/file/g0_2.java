/*
 * Adapts Files.newDirectoryStream with a filter to the IOBiFunction shape. apply returns a stream
 * over only those direct entries of the directory that the filter accepts. The returned
 * DirectoryStream holds an open handle and must be closed by the caller.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.apache.commons.io.function.IOBiFunction;
import org.apache.commons.io.function.IOFunction;

public final class g0_2 implements IOBiFunction {

    @Override
    public IOBiFunction andThen(IOFunction after) {
        return IOBiFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object dir, final Object filter) throws IOException {
        return Files.newDirectoryStream((Path) dir, (DirectoryStream.Filter) filter);
    }

    @Override
    public BiFunction asBiFunction() {
        return IOBiFunction.super.asBiFunction();
    }

}
