/*
 * Captures link options, delete options and a root path. On apply it deletes the file tree under
 * that root through a DeletingPathVisitor and returns the counters that visitor filled in. The
 * fields are final and set only in the constructor, so every call targets the same path. The other
 * overrides forward to the IOFunction defaults.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

public final class h1_2 implements IOFunction {

    /**
     * The constructor stores the given references without copying, so later changes to either
     * array show up in the next apply.
     */
    public final LinkOption[] a;
    public final DeleteOption[] b;
    public final Path c;

    public h1_2(final LinkOption[] linkOptions, final DeleteOption[] deleteOptions, final Path path) {
        this.a = linkOptions;
        this.b = deleteOptions;
        this.c = path;
    }

    @Override
    public IOConsumer andThen(Consumer after) {
        return IOFunction.super.andThen(after);
    }

    /**
     * Each call makes fresh Counters.longPathCounters(), so one apply's counts never add to
     * another's; the result reflects only this walk.
     */
    @Override
    public final Object apply(final Object attributes) throws IOException {
        // Deletes the tree under the path; the attributes are not read.
        return PathUtils.visitFileTree(new DeletingPathVisitor(Counters.longPathCounters(), a, b), c).getPathCounters();
    }

    @Override
    public Function asFunction() {
        return IOFunction.super.asFunction();
    }

    @Override
    public IOFunction compose(Function before) {
        return IOFunction.super.compose(before);
    }

    @Override
    public IOConsumer andThen(IOConsumer after) {
        return IOFunction.super.andThen(after);
    }

    @Override
    public IOFunction compose(IOFunction before) {
        return IOFunction.super.compose(before);
    }

    @Override
    public IOFunction andThen(Function after) {
        return IOFunction.super.andThen(after);
    }

    @Override
    public IOSupplier compose(Supplier before) {
        return IOFunction.super.compose(before);
    }

    @Override
    public IOFunction andThen(IOFunction after) {
        return IOFunction.super.andThen(after);
    }

    @Override
    public IOSupplier compose(IOSupplier before) {
        return IOFunction.super.compose(before);
    }

}
