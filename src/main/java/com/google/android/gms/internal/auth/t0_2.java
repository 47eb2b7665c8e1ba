/*
 * An array-backed, random-access list whose capacity grows by about half each time it fills.
 * Elements occupy d[0..e), so e is the logical size and d.length the capacity, with the slots past
 * e left spare. Every mutating method calls the inherited a() before touching state and bumps
 * modCount afterwards, while get and size do neither. b() hands out one shared empty instance
 * built with mutable set to false, and zzd(size) returns a mutable copy with a chosen capacity.
 */
package com.google.android.gms.internal.auth;

import java.util.Arrays;
import java.util.RandomAccess;

final class t0_2 extends L_2 implements RandomAccess {
    // empty list that has a capacity of size 0 and is immutable.
    private static final t0_2 g = new t0_2(new Object[0], 0, false /* not mutable. DO NOT MUTATE! */);

    // list elements.
    private Object[] d;
    // actual size of the list.
    private int e;

    private t0_2(Object[] array, int length, boolean mutable) {
        super(mutable);

        d = array;
        e = length;
    }

    public static t0_2 b() {
        return g;
    }

    private final void c(int index) {
        if (index < 0 || index >= e) {
            throw new IndexOutOfBoundsException(zzf(index));
        }
    }

    private final String zzf(int index) {
        return "Index:" + index + ", Size:" + e;
    }

    @Override
    public final void add(int index, Object element) {
        a();

        // Unlike c(), index == e is accepted here, which appends at the end.
        if (index < 0 || index > e) {
            throw new IndexOutOfBoundsException(zzf(index));
        }

        if (e < d.length) {
            // Shift everything over to make room
            System.arraycopy(d, index, d, index + 1, e - index);
        } else {
            // Resize to 1.5x the size
            Object[] newArray = new Object[((e * 3) / 2) + 1];

            // Copy over elements before the index
            System.arraycopy(d, 0, newArray, 0, index);

            // Copy over elements after the index
            System.arraycopy(d, index, newArray, index + 1,
                    e - index);

            d = newArray;
        }

        d[index] = element;
        e++;
        modCount++;
    }

    @Override
    public final Object get(int index) {
        c(index);
        return d[index];
    }

    @Override
    public final Object remove(int index) {
        a();

        c(index);
        Object value = d[index];

        // Number of elements after index; removing the last element (index == e-1) gives 0 and
        // skips the copy.
        int numMoved = e - index - 1;
        if (numMoved > 0) {
            System.arraycopy(d, index + 1, d, index, numMoved);
        }

        e--;
        modCount++;
        return value;
    }

    @Override
    public final Object set(int index, Object element) {
        a();

        c(index);
        Object value = d[index];
        d[index] = element;
        modCount++;
        return value;
    }

    @Override
    public final zzez zzd(int size) {
        // Requests below the current size throw; otherwise Arrays.copyOf truncates or pads d with
        // nulls to exactly size slots, e.g. e=3, size=10 gives a new list of size 3 with capacity
        // 10.
        if (size < e) {
            // Can't downsize.
            throw new IllegalArgumentException();
        }
        return new t0_2(Arrays.copyOf(d, size), e, /* mutable = */ true);
    }

    @Override
    public final boolean add(Object element) {
        a();

        // Grows only when full, using the same e*3/2+1 rule as indexed add, so an append never
        // writes past d.length.
        if (e == d.length) {
            d = Arrays.copyOf(d, ((e * 3) / 2) + 1);
        }

        d[e++] = element;
        modCount++;
        return true;
    }

    @Override
    public final int size() {
        return e;
    }
}
