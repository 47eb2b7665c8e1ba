/*
 * Immutable value holding a tick count on the 1601-based 100-nanosecond scale, with conversions to
 * and from Unix-epoch units through the offset 116444736000000000. Equality and the hash depend
 * only on the tick count, and toString formats through java.util.Date.
 */
package app.time;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Time as 100-nanosecond intervals since 1601-01-01 UTC.
 */
public class Timestamp
{

    private final long ticks;

    public Timestamp(long ticks)
    {
        this.ticks = ticks;
    }

    public static Timestamp now()
    {
        return fromMillis(System.currentTimeMillis());
    }

    public static Timestamp fromUnits(long time, TimeUnit units)
    {
        // Converts to nanoseconds first, then divides by 100. For example, fromMillis(0) gives
        // exactly the offset, and 1 ms adds 10_000 ticks.
        long nanotime = TimeUnit.NANOSECONDS.convert(time, units);
        // 100-nanosecond intervals, shifted from the UNIX epoch to the 1601 epoch
        return new Timestamp((nanotime / 100)
                + 116444736000000000L);
    }

    public static Timestamp fromMillis(long dateInMillis)
    {
        return fromUnits(dateInMillis, TimeUnit.MILLISECONDS);
    }

    public long getTicks()
    {
        return ticks;
    }

    public Date toDate()
    {
        return new Date(toEpochMillis());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Timestamp timestamp = (Timestamp) o;

        if (ticks != timestamp.ticks) return false;

        return true;
    }

    public long toUnit(TimeUnit unit)
    {
        // Reverses fromUnits by subtracting the offset, multiplying by 100 back to nanoseconds and
        // converting, which truncates anything finer than the target unit. Ticks equal to the
        // offset give 0.
        return unit.convert((ticks - 116444736000000000L)
                * 100, TimeUnit.NANOSECONDS);
    }

    public long toEpochMillis()
    {
        return toUnit(TimeUnit.MILLISECONDS);
    }

    @Override
    public int hashCode()
    {
        return (int) (ticks ^ (ticks >>> 32));
    }

    @Override
    public String toString()
    {
        return toDate().toString();
    }
}
