/*
 * Wraps a java.util.stream.Stream as an IOStream, turning a null stream into an empty IOStream
 * instead of a wrapper.
 */
package org.apache.commons.io.function;

import java.util.stream.Stream;

final class IOStreamAdapter<T> extends IOBaseStreamAdapter<T, IOStream<T>, Stream<T>> implements IOStream<T> {

    private IOStreamAdapter(final Stream<T> stream) {
        super(stream);
    }

    static <T> IOStream<T> adapt(final Stream<T> stream) {
        return stream != null ? new IOStreamAdapter<>(stream) : IOStream.empty();
    }
    /**
     * Returns this same adapter when handed the stream it already wraps, so no extra wrapper is
     * made; any other stream goes through adapt.
     */
    @Override
    public IOStream<T> wrap(final Stream<T> stream) {
        return this.unwrap() == stream ? this : adapt(stream);
    }

}
