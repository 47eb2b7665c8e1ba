/*
 * Adapts Files.write of a byte array to the IOTriFunction shape. apply casts to a Path, a byte
 * array and an OpenOption array, writes the bytes and returns the path that Files.write returns.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOTriFunction;

public final class V_2 implements IOTriFunction {

    @Override
    public IOTriFunction andThen(IOFunction after) {
        return IOTriFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path, final Object bytes, final Object options) throws IOException {
        return Files.write((Path) path, (byte[]) bytes, (OpenOption[]) options);
    }

}
