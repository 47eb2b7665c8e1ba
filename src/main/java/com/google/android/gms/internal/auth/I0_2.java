package com.google.android.gms.internal.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown fields of the lite messages: a list of {tag, value} pairs kept on the message.
 */
final class I0_2 extends H0_2 {

    @Override
    final Object a(Object message) {
        Object fields = b(message);
        if (fields == null) {
            fields = new ArrayList();
            f(message, fields);
        }
        return fields;
    }

    @Override
    final Object b(Object message) {
        return ((zzev) message).unknownFields;
    }

    @Override
    final Object c(Object first, Object second) {
        if (second == null || ((List) second).isEmpty()) {
            return first;
        }
        List merged = new ArrayList();
        if (first != null) {
            merged.addAll((List) first);
        }
        merged.addAll((List) second);
        return merged;
    }

    @Override
    final void d(Object fields, int fieldNumber, long value) {
        // The tag is the field number with wire type 0 (varint) in its low three bits.
        ((List) fields).add(new long[]{fieldNumber << 3, value});
    }

    @Override
    final void f(Object message, Object fields) {
        ((zzev) message).unknownFields = fields;
    }
}
