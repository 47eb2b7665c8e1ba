/*
 * Adapts Files.copy from a Path into an OutputStream as an IOBiFunction, and apply returns the
 * number of bytes copied as a boxed Long. The stream is neither opened nor closed here, so the
 * caller keeps ownership of it.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.apache.commons.io.function.IOBiFunction;
import org.apache.commons.io.function.IOFunction;

public final class c0_2 implements IOBiFunction {

    @Override
    public IOBiFunction andThen(IOFunction after) {
        return IOBiFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path, final Object out) throws IOException {
        return Files.copy((Path) path, (OutputStream) out);
    }

    @Override
    public BiFunction asBiFunction() {
        return IOBiFunction.super.asBiFunction();
    }

}
