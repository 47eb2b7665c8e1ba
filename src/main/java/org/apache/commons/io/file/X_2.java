/*
 * Adapts Files.createLink, which makes a hard link, to the IOBiFunction shape. Argument order
 * matters: the first Object is the new link path and the second is the existing file it points to,
 * so swapping them links the wrong way.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.apache.commons.io.function.IOBiFunction;
import org.apache.commons.io.function.IOFunction;

public final class X_2 implements IOBiFunction {

    @Override
    public IOBiFunction andThen(IOFunction after) {
        return IOBiFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object link, final Object existing) throws IOException {
        return Files.createLink((Path) link, (Path) existing);
    }

    @Override
    public BiFunction asBiFunction() {
        return IOBiFunction.super.asBiFunction();
    }

}
