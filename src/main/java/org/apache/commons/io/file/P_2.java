/*
 * Adapts Files.newOutputStream to the untyped IOBiFunction shape. apply takes a Path and an
 * OpenOption array as Objects and returns the opened stream, which the caller then owns and must
 * close.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.apache.commons.io.function.IOBiFunction;
import org.apache.commons.io.function.IOFunction;

public final class P_2 implements IOBiFunction {

    @Override
    public IOBiFunction andThen(IOFunction after) {
        return IOBiFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path, final Object openOptions) throws IOException {
        // With an empty options array, Files applies its defaults of create, truncate and write.
        return Files.newOutputStream((Path) path, (OpenOption[]) openOptions);
    }

    @Override
    public BiFunction asBiFunction() {
        return IOBiFunction.super.asBiFunction();
    }

}
