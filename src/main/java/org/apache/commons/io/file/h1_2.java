package org.apache.commons.io.file;

import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

/**
 * Binds link options, delete options and a path so that only the attributes are supplied later.
 */
public final class h1_2 implements IOFunction {

    public final LinkOption[] a;
    public final DeleteOption[] b;
    public final Path c;

    /**
     * The arrays are stored as given, not copied, so later changes to them are visible here.
     */
    public h1_2(final LinkOption[] linkOptions, final DeleteOption[] deleteOptions, final Path path) {
        this.a = linkOptions;
        this.b = deleteOptions;
        this.c = path;
    }

    @Override
    public IOConsumer andThen(Consumer after) {
        return org.apache.commons.io.function.T_2.a(this, after);
    }

    @Override
    public final Object apply(final Object attributes) {
        // Attributes of any type other than PosixFileAttributes fail with ClassCastException.
        return PathUtils.c(a, b, c, (PosixFileAttributes) attributes);
    }

    @Override
    public Function asFunction() {
        return org.apache.commons.io.function.T_2.e(this);
    }

    @Override
    public IOFunction compose(Function before) {
        return org.apache.commons.io.function.T_2.f(this, before);
    }

    @Override
    public IOConsumer andThen(IOConsumer after) {
        return org.apache.commons.io.function.T_2.b(this, after);
    }

    @Override
    public IOFunction compose(IOFunction before) {
        return org.apache.commons.io.function.T_2.g(this, before);
    }

    @Override
    public IOFunction andThen(Function after) {
        return org.apache.commons.io.function.T_2.c(this, after);
    }

    @Override
    public IOSupplier compose(Supplier before) {
        return org.apache.commons.io.function.T_2.h(this, before);
    }

    @Override
    public IOFunction andThen(IOFunction after) {
        return org.apache.commons.io.function.T_2.d(this, after);
    }

    @Override
    public IOSupplier compose(IOSupplier before) {
        return org.apache.commons.io.function.T_2.i(this, before);
    }

}
