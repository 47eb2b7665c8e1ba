package org.apache.commons.io.file;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

/**
 * Adapts Files.readAllBytes to the one-argument function shape.
 */
public final class a0_2 implements IOFunction {

    @Override
    public IOConsumer andThen(Consumer after) {
        return org.apache.commons.io.function.T_2.a(this, after);
    }

    @Override
    public final Object apply(final Object path) {
        try {
            // The whole file is read into one array, so a file too large for an array fails rather
            // than being truncated.
            return Files.readAllBytes((Path) path);
        } catch (Throwable e) {
            // Checked exceptions pass through unchanged, so callers still see the original
            // IOException.
            throw rethrow(e);
        }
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

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
