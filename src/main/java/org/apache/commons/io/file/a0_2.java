/*
 * Wraps Files.readAllBytes as a one-argument IOFunction. apply takes a Path as an Object and
 * returns the whole file content in a new byte array, so memory use grows with file size. apply
 * declares no checked exception, and the catch passes any failure to rethrow, which throws that
 * same exception object, so an IOException still reaches the caller. The other overrides forward
 * to the IOFunction defaults.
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

public final class a0_2 implements IOFunction {

    @Override
    public IOConsumer andThen(Consumer after) {
        return IOFunction.super.andThen(after);
    }

    @Override
    public final Object apply(final Object path) {
        try {
            // A file too large for one array makes readAllBytes throw OutOfMemoryError, and the
            // catch sends that through rethrow unchanged as well.
            return Files.readAllBytes((Path) path);
        } catch (Throwable e) {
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
