/*
 * Adapts Files.copy from an InputStream to a target Path as an IOTriFunction, and apply returns
 * the byte count as a boxed Long. Without REPLACE_EXISTING among the options, an existing target
 * makes the copy fail.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOTriFunction;

public final class U_2 implements IOTriFunction {

    @Override
    public IOTriFunction andThen(IOFunction after) {
        return IOTriFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object in, final Object target, final Object options) throws IOException {
        return Files.copy((InputStream) in, (Path) target, (CopyOption[]) options);
    }

}
