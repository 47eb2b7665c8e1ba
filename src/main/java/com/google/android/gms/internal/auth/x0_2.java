/*
 * Static helpers for protobuf unknown-field handling and for checking message classes. The static
 * initializer probes the classpath once: a is GeneratedMessage's Class or null, b is a
 * reflectively built UnknownFieldSetSchema or null, and c is always a new I0_2. Callers choose a
 * schema through a() or b() and pass it to c() or d().
 */
package com.google.android.gms.internal.auth;

abstract class x0_2 {
    private static final Class a;
    private static final H0_2 c;
    // only available when the full protobuf runtime is on the classpath
    private static final H0_2 b;
    public static final int d;

    static {
        d = 0;
        Class oldClass;
        // Catching Throwable, which includes linkage errors, means a missing class yields null
        // instead of failing class initialization.
        try {
            oldClass = Class.forName("com.google.protobuf.GeneratedMessage");
        } catch (Throwable tr) {
            oldClass = null;
        }
        a = oldClass;
        H0_2 full;
        try {
            Class cls = Class.forName("com.google.protobuf.UnknownFieldSetSchema");
            full = (H0_2) cls.getConstructor((Class[]) null).newInstance((Object[]) null);
        } catch (Throwable tr) {
            full = null;
        }
        b = full;
        c = new I0_2();
    }

    public static H0_2 a() {
        return b;
    }

    public static H0_2 b() {
        return c;
    }

    static Object c(Object message, int fieldNumber, int value, Object unknownFields, H0_2 schema) {
        if (unknownFields == null) {
            // Creates the unknown-field container from the message only on first use, so callers
            // must keep the returned object, because it may differ from the one passed in.
            unknownFields = schema.a(message);
        }
        schema.d(unknownFields, fieldNumber, value);
        return unknownFields;
    }

    static void d(H0_2 schema, Object message, Object message2) {
        // Reads both messages' unknown fields, combines them with schema.c, and stores the result
        // back on the first message through schema.f; message2 is not written.
        Object messageUnknown = schema.b(message);
        Object messageUnknown2 = schema.b(message2);
        Object merged = schema.c(messageUnknown, messageUnknown2);
        schema.f(message, merged);
    }

    /**
     * Makes sure that the given class is a subclass on GeneratedMessage or GeneratedMessageLite. All
     * protocol buffers classes should satisfy this.
     */
    public static void e(Class cls) {
        // zzev subclasses always pass; other classes are rejected only when GeneratedMessage is on
        // the classpath and not their superclass, so with a null any class passes.
        if (!zzev.class.isAssignableFrom(cls)) {
            Class generatedMessageClass = a;
            if (generatedMessageClass != null
                    && !generatedMessageClass.isAssignableFrom(cls)) {
                throw new IllegalArgumentException(
                        "Message classes must extend GeneratedMessage or GeneratedMessageLite");
            }
        }
    }

    static boolean f(Object first, Object second) {
        // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
        return first == second || (first != null && first.equals(second));
    }
}
