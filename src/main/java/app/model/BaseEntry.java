/*
 * Shared base for the entry types: it stores two longs and a label string, and exposes only the
 * label and the first long.
 */
package app.model;

public abstract class BaseEntry implements Hierarchical {
    private long aleph;
    private long bet;
    private final String begin;

    /**
     * Package-private, so only app.model classes can build entries.
     */
    BaseEntry(long aleph,
              long bet,
              String begin) {
        this.aleph = aleph;
        this.bet = bet;
        this.begin = begin;
    }

    public String getLabel() {
        return begin;
    }

    public long getStart() {
        return aleph;
    }
}
