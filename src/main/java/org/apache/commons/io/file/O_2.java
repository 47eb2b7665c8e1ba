/*
 * Wraps Files.getFileStore as a one-argument IOFunction whose apply takes a Path as an Object and
 * returns the store holding that file. This apply declares no checked exception, so the catch
 * hands any failure to rethrow, which lets an IOException escape unchanged and undeclared. The
 * other overrides forward straight to the IOFunction defaults, so composition behaves as it does
 * for any IOFunction.
 */
package org.apache.commons.io.file;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

public final class O_2 implements IOFunction {

    @Override
    public IOConsumer andThen(Consumer after) {
        return IOFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path) {
        try {
            return Files.getFileStore((Path) path);
        } catch (Throwable e) {
            // rethrow never returns normally, and the throw keyword is only there for the
            // compiler. The caller sees the original exception object, not a wrapper.
            throw rethrow(e);
        }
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

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
