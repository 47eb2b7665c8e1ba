/*
 * Adapts Files.newBufferedReader to the IOBiFunction shape. apply casts to a Path and a Charset
 * and returns an open reader, which the caller must close. Input that is malformed for that
 * charset surfaces as an exception later, while reading.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.apache.commons.io.function.IOBiFunction;
import org.apache.commons.io.function.IOFunction;

public final class e0_2 implements IOBiFunction {

    @Override
    public IOBiFunction andThen(IOFunction after) {
        return IOBiFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path, final Object charset) throws IOException {
        return Files.newBufferedReader((Path) path, (Charset) charset);
    }

    @Override
    public BiFunction asBiFunction() {
        return IOBiFunction.super.asBiFunction();
    }

}
