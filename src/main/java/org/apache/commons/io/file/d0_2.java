/*
 * Adapts Files.move to the IOTriFunction shape. apply casts to a source Path, a target Path and a
 * CopyOption array, performs the move or rename, and returns the target path.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOTriFunction;

public final class d0_2 implements IOTriFunction {

    @Override
    public IOTriFunction andThen(IOFunction after) {
        return IOTriFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object source, final Object target, final Object options) throws IOException {
        return Files.move((Path) source, (Path) target, (CopyOption[]) options);
    }

}
