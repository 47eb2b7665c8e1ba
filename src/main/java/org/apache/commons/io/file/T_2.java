/*
 * Adapts Files.createTempDirectory to the IOTriFunction shape. apply casts its Objects to a parent
 * directory Path, a name prefix String and a FileAttribute array, then returns the path of the
 * newly created directory.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOTriFunction;

public final class T_2 implements IOTriFunction {

    @Override
    public IOTriFunction andThen(IOFunction after) {
        return IOTriFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object dir, final Object prefix, final Object attributes) throws IOException {
        return Files.createTempDirectory((Path) dir, (String) prefix, (FileAttribute[]) attributes);
    }

}
