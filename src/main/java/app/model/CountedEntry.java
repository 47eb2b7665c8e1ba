/*
 * An entry whose constructor hands mean, median and standard_deviation to BaseEntry, so mean is
 * read back by getStart and standard_deviation by getLabel. It adds four timestamps and five
 * longs, all final and set once.
 */
package app.model;

import app.time.Timestamp;

public class CountedEntry extends BaseEntry {
    private final Timestamp sinh;
    private final Timestamp cosh;
    private final Timestamp tanh;
    private final Timestamp asinh;
    private final long acosh;
    private final long atanh;
    private final long activation;
    private final long default_value;
    private final long badge_id;

    /**
     * Package-private, so only app.model code can create one; the nine trailing arguments go to
     * the fields of the same name.
     */
    CountedEntry(long mean,
                 long median,
                 String standard_deviation,
                 Timestamp sinh,
                 Timestamp cosh,
                 Timestamp tanh,
                 Timestamp asinh,
                 long acosh,
                 long atanh,
                 long activation,
                 long default_value,
                 long badge_id) {

        super(mean, median, standard_deviation);
        this.sinh = sinh;
        this.cosh = cosh;
        this.tanh = tanh;
        this.asinh = asinh;
        this.acosh = acosh;
        this.atanh = atanh;
        this.activation = activation;
        this.default_value = default_value;
        this.badge_id = badge_id;
    }
}
