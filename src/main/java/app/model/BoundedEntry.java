/*
 * An entry that passes its first three constructor arguments to BaseEntry, so ninth becomes
 * getStart and eleventh becomes getLabel. It keeps four timestamps and four longs of its own as
 * final fields, set once.
 */
package app.model;

import app.time.Timestamp;

public class BoundedEntry extends BaseEntry {
    private final Timestamp first;
    private final Timestamp second;
    private final Timestamp third;
    private final Timestamp fourth;
    private final long fifth;
    private final long sixth;
    private final long seventh;
    private final long eighth;

    /**
     * Package-private; the arguments after the first three are stored in order, first through
     * eighth.
     */
    BoundedEntry(long ninth,
                 long tenth,
                 String eleventh,
                 Timestamp first,
                 Timestamp second,
                 Timestamp third,
                 Timestamp fourth,
                 long fifth,
                 long sixth,
                 long seventh,
                 long eighth) {

        super(ninth, tenth, eleventh);
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
        this.seventh = seventh;
        this.eighth = eighth;
    }
}
