/*
 * Adapts Files.getAttribute to the IOTriFunction shape. apply casts to a Path, an attribute name
 * String such as "basic:size" and a LinkOption array, then returns that single attribute's value.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOTriFunction;

public final class b0_2 implements IOTriFunction {

    @Override
    public IOTriFunction andThen(IOFunction after) {
        return IOTriFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path, final Object attributes, final Object options) throws IOException {
        return Files.getAttribute((Path) path, (String) attributes, (LinkOption[]) options);
    }

}
