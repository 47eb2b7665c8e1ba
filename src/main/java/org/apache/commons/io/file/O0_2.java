/*
 * Adapts Files.newBufferedWriter to the untyped two-argument IOBiFunction shape. A caller passes a
 * Path and an OpenOption array as plain Objects and gets back a writer, and any IOException passes
 * through apply.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.apache.commons.io.function.IOBiFunction;
import org.apache.commons.io.function.IOFunction;

public final class O0_2 implements IOBiFunction {

    @Override
    public IOBiFunction andThen(IOFunction after) {
        return IOBiFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path, final Object openOptions) throws IOException {
        // Both casts run at call time, so a wrong argument type throws ClassCastException before
        // any file is opened.
        return Files.newBufferedWriter((Path) path, (OpenOption[]) openOptions);
    }

    @Override
    public BiFunction asBiFunction() {
        return IOBiFunction.super.asBiFunction();
    }

}
