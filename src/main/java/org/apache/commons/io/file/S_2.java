/*
 * Adapts Files.walkFileTree to the IOBiFunction shape. apply casts its arguments to a Path and a
 * FileVisitor and walks the tree depth-first, calling the visitor along the way. It returns the
 * start path that walkFileTree gives back.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.apache.commons.io.function.IOBiFunction;
import org.apache.commons.io.function.IOFunction;

public final class S_2 implements IOBiFunction {


    @Override
    public IOBiFunction andThen(IOFunction after) { return IOBiFunction.super.andThen(after); }

    @Override
    public final Object apply(final Object path, final Object visitor) throws IOException {
        return Files.walkFileTree((Path) path, (FileVisitor) visitor);
    }

    @Override
    public BiFunction asBiFunction() {
        return IOBiFunction.super.asBiFunction();
    }

}
