package com.google.android.gms.internal.auth;

/**
 * Reads and changes the unknown fields of a message.
 */
abstract class H0_2 {
    /**
     * The message's unknown fields, made and set on it first when it has none.
     */
    abstract Object a(Object message);

    abstract Object b(Object message);

    /**
     * The fields of both sets, first's first.
     */
    abstract Object c(Object first, Object second);

    /**
     * Adds a varint field.
     */
    abstract void d(Object fields, int fieldNumber, long value);

    abstract void f(Object message, Object fields);
}
